/*
 * Queues ConnectionProperties requests and runs at most maxConnection of them at once, each on a
 * RemoteCallThread or a RemoteCallTask. getInstance hands out one lazily created manager per type
 * constant, and the managers affect each other through the static fields: when the fast manager
 * starts work it pauses every other manager, and it resumes them once its own queue is empty. A
 * caller pushes a request, which records the manager type, drops the oldest waiting entry if the
 * queue is full and starts the request when a slot is free. A slot is freed only by didComplete
 * with the request's URL, which then starts the next request. The fast and stack managers take the
 * newest waiting request first, and the others take the oldest.
 */
package com.lanretro.document.connection;

import android.os.AsyncTask;
import android.os.Build;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.LogHandler;

import java.util.Vector;

public class ConnectionManager {

    /**
     * Each instance reads these when it is constructed, so changing these statics affects only
     * managers created afterwards.
     */
    public static int DEFAULT_MAX_CONNECTIONS = 2;
    /**
     * -1 leaves the queue unbounded, since push evicts only when the queue size equals this value.
     */
    public static int DEFAULT_QUEUE_LENGHT = -1;

    /**
     * These are the type keys for getInstance. The value stored under "connectionManager" only
     * decides whether a request runs on RemoteCallThread (THREAD_MANAGER) or on RemoteCallTask.
     */
    public static final int STACK_CONNECTION_MANAGER = 0;
    public static final int BACKGROUND_MANAGER = 1;
    public static final int FAST_MANAGER = 2;
    public static final int NOT_PERSIST = 3;
    public static final int THREAD_MANAGER = 4;
    public static final int DEFAULT_CONNECTION_MANAGER = 5;
    public static final int TRACKING_MANAGER = 6;

    /**
     * Each type gets one instance. startNext, pauseQueue and restartQueue compare this with these
     * fields to choose the ordering, the log text and the pausing behaviour.
     */
    private static ConnectionManager defaultInstance;
    private static ConnectionManager stackInstance;
    private static ConnectionManager backgroundInstance;
    private static ConnectionManager notPersist;
    private static ConnectionManager threadInstance;
    private static ConnectionManager trackingInstance;
    private static ConnectionManager fastInstance;

    /**
     * Holds the requests that are running now; entries leave it only in didComplete.
     */
    private Vector<ConnectionProperties> active = new Vector<ConnectionProperties>();
    /**
     * Holds the requests still waiting; they are taken from the front or the back depending on the
     * instance.
     */
    private Vector<ConnectionProperties> queue = new Vector<ConnectionProperties>();
    private int maxConnection = DEFAULT_MAX_CONNECTIONS;
    private int queueLenght = DEFAULT_QUEUE_LENGHT;
    /**
     * The fast manager's pauseQueue sets this; while it is true, startNext leaves queued requests
     * waiting.
     */
    private boolean stopQueue = false;

    public boolean isStopQueue() {
        return stopQueue;
    }

    public void setStopQueue(boolean stopQueue) {
        this.stopQueue = stopQueue;
    }

    public void setMaxConnection(int maxConnection) {
        this.maxConnection = maxConnection;
    }

    public void setQueueLenght(int queueLenght) {
        this.queueLenght = queueLenght;
    }

    /**
     * Any unknown type, FAST_MANAGER included, falls through to the fast instance.
     */
    public static ConnectionManager getInstance(int tpe) {
		/* la coda di chiamate remote */
        ConnectionManager cm = null;
        if (tpe == STACK_CONNECTION_MANAGER) {
            if (stackInstance == null) {
                stackInstance = new ConnectionManager();
            }
            cm = stackInstance;
        } else if (tpe == BACKGROUND_MANAGER) {
            if (backgroundInstance == null) {
                backgroundInstance = new ConnectionManager();
            }
            cm = backgroundInstance;
        } else if (tpe == NOT_PERSIST) {
            if (notPersist == null) {
                notPersist = new ConnectionManager();
            }
            cm = notPersist;
        } else if (tpe == THREAD_MANAGER) {
            if (threadInstance == null) {
                threadInstance = new ConnectionManager();
            }
            cm = threadInstance;
        } else if (tpe == DEFAULT_CONNECTION_MANAGER) {
            if (defaultInstance == null) {
                defaultInstance = new ConnectionManager();
            }
            cm = defaultInstance;
        } else if (tpe == TRACKING_MANAGER) {
            if (trackingInstance == null) {
                trackingInstance = new ConnectionManager();
            }
            cm = trackingInstance;
        } else {
            if (fastInstance == null) {
                fastInstance = new ConnectionManager();
            }
            cm = fastInstance;
        }

        return cm;
    }

	/*
     * metodo utilizzato per sottomettere una richiesta ad una coda ed avviarla
	 * appena ci sono posti disponibili
	 */

    public synchronized void push(ConnectionProperties properties) {
        // The one-argument form tags the request with DEFAULT_CONNECTION_MANAGER, so it runs as a
        // RemoteCallTask whichever instance queues it.
        push(properties, DEFAULT_CONNECTION_MANAGER);
    }

    public synchronized void push(ConnectionProperties properties, int connectionManager) {
        properties.addProperty("connectionManager", connectionManager);
        // When a limit is set and reached, the oldest entry is dropped after its listener is
        // called with that entry and a null HTTPUtility. For example, with queueLenght 3 and three
        // requests waiting, the first one is reported and removed before the new one is added.
        if (queue.size() == queueLenght) {
            RemoteCallListener listener = (RemoteCallListener) queue.elementAt(0).getProperty("listener");
            listener.onRemoteCallComplete(queue.elementAt(0), null);
            queue.remove(0);
        }
        queue.add(properties);

        // The request starts at once only if fewer than maxConnection are active; otherwise it
        // waits for a didComplete.
        startNextIfFree();
    }

    private void startNextIfFree() {
        if (active.size() < maxConnection) {
            startNext();
        }
    }

    private synchronized void startNext() {
        // When the fast manager has work, every other manager is paused first, so fast requests
        // get the free slots until the fast queue empties.
        if (this == fastInstance && !queue.isEmpty()) {
            pauseQueue();
        }

        if (!isStopQueue() && !queue.isEmpty()) {
            ConnectionProperties properties = null;
            // The fast and stack managers work last-in-first-out and take the newest request; the
            // rest take the oldest.
            if (this == fastInstance || this == stackInstance) {
                properties = queue.elementAt(queue.size() - 1);
                queue.remove(queue.size() - 1);
            } else {
                properties = queue.get(0);
                queue.remove(0);
            }
            active.add(properties);
            if (this == stackInstance) {
                LogHandler.log("BackgroundManager - startNext:" + properties.getProperty("mainURL"), 2);
            } else if (this == backgroundInstance) {
                LogHandler.log("backgroundInstance - startNext:" + properties.getProperty("mainURL"), 2);
            } else if (this == trackingInstance) {
                LogHandler.log("TrackingManager - startNext:" + properties.getProperty("mainURL"), 2);
            } else if (this == notPersist) {
                LogHandler.log("NotPersistManager - startNext:" + properties.getProperty("mainURL"), 2);
            } else if (this == threadInstance) {
                LogHandler.log("ThreadManager - startNext:" + properties.getProperty("mainURL"), 2);
            } else if (this == defaultInstance) {
                LogHandler.log("DefaultManager - startNext:" + properties.getProperty("mainURL"), 2);
            } else {
                LogHandler.log("FastManager - startNext:" + properties.getProperty("mainURL"), 2);
            }
            // push always stores this value, so the unboxing has something to unbox.
            // THREAD_MANAGER requests run on RemoteCallThread, and all others run on
            // RemoteCallTask.
            Integer cMngr = (Integer) properties.getProperty("connectionManager");
            if (cMngr == THREAD_MANAGER) {
                new RemoteCallThread().execute(properties);
            } else {
                // From API 11, AsyncTask.execute runs tasks one at a time, so the thread pool
                // executor is requested to let several downloads run in parallel.
                if (Build.VERSION.SDK_INT >= 11) {
                    new RemoteCallTask(properties).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            (String) properties.getProperty("mainURL"));
                } else {
                    new RemoteCallTask(properties).execute((String) properties
                            .getProperty("mainURL"));
                }
            }
        }
    }

    /**
     * Pauses every manager except the fast one; requests already running keep going.
     */
    private void pauseQueue() {
        if (backgroundInstance != null) {
            backgroundInstance.setStopQueue(true);
        }
        if (stackInstance != null) {
            stackInstance.setStopQueue(true);
        }
        if (notPersist != null) {
            notPersist.setStopQueue(true);
        }
        if (threadInstance != null) {
            threadInstance.setStopQueue(true);
        }
        if (trackingInstance != null) {
            trackingInstance.setStopQueue(true);
        }
        if (defaultInstance != null) {
            defaultInstance.setStopQueue(true);
        }
    }

    /**
     * Unpauses each existing non-fast manager and lets each one start a request if it has a free
     * slot.
     */
    private void restartQueue() {
        if (backgroundInstance != null) {
            backgroundInstance.setStopQueue(false);
            backgroundInstance.startNextIfFree();
        }
        if (stackInstance != null) {
            stackInstance.setStopQueue(false);
            stackInstance.startNextIfFree();
        }
        if (notPersist != null) {
            notPersist.setStopQueue(false);
            notPersist.startNextIfFree();
        }
        if (threadInstance != null) {
            threadInstance.setStopQueue(false);
            threadInstance.startNextIfFree();
        }
        if (trackingInstance != null) {
            trackingInstance.setStopQueue(false);
            trackingInstance.startNextIfFree();
        }
        if (defaultInstance != null) {
            defaultInstance.setStopQueue(false);
            defaultInstance.startNextIfFree();
        }
    }

    /*
     * metodo chiamato quando una connessione ha terminato il download del
     * relativo file. il metodo rimove la richiesta dalla coda delle richieste
     * processate e fa partire la prossima
     */
    public synchronized void didComplete(String url) {
        // Removes only the first active entry whose mainURL matches case-insensitively (a null url
        // matches an entry without mainURL); if none matches, nothing is removed but the next
        // request is still started.
        for (int n = 0; n < active.size(); n++) {
            ConnectionProperties entry = (ConnectionProperties) active.get(n);
            String mainUrl = (String) entry.getProperty("mainURL");
            if (mainUrl == null) {
                LogHandler.log("Perche?", 2);
                if (url != null) {
                    continue;
                }
            }
            if (mainUrl == null || (url != null && mainUrl.compareToIgnoreCase(url) == 0)) {
                active.remove(n);
                break;
            }
        }

        // Once the fast manager's queue is drained, the other managers are resumed. Otherwise this
        // manager calls startNext directly, which does not check maxConnection again.
        if (this == fastInstance && queue.isEmpty()) {
            restartQueue();
        } else {
            startNext();
        }

    }

    /**
     * metodo da usare in modo controllato... consente di svuotare la coda di
     * attesa delle chiamate
     */
    public synchronized void deleteQueue() {
        try {
            // The loop walks backwards so that removing index n does not shift the entries still
            // to be visited. Each entry's clear() is called before it is removed, and the final
            // queue.clear() drops any null entries the loop skipped.
            for (int n = queue.size() - 1; n >= 0; n--) {
                if (queue.get(n) != null) {
                    queue.get(n).clear();
                    queue.remove(n);
                }
            }
            queue.clear();
        } catch (Throwable e) {
            LogHandler.log("ConnectionManager.deleteQueue", 4,
                    e);
        }
    }

}
