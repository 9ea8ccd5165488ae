/*
 * Fetches, stores and parses the XML annotation file that goes with a page's PDF, and tracks how
 * far that work has got in a status value. The file name is the page file name with ".pdf" swapped
 * for ".xml". Three entry points load it: a background push to the background connection manager,
 * a synchronous HTTP GET parsed in place, and an on-demand push to the fast manager. When the
 * on-demand request completes, onRemoteCallComplete reads the copy under the app's files directory
 * on a worker thread and asks the page to redisplay. Parsing builds one Annotation per Oggetto,
 * Object or Adv element and attaches the Url, Content and Rects children that follow it.
 */
package com.lanretro.document;

import android.content.Context;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.HTTPSupport;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.document.connection.ConnectionManager;
import com.lanretro.document.connection.HTTPUtility;
import com.lanretro.document.connection.RemoteCallListener;
import com.lanretro.document.connection.RemoteCallTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Passes itself as the "listener" connection property, so the connection managers report back
 * through onRemoteCallComplete.
 */
public class AnnotationPage implements RemoteCallListener {
	// constants
	// xml tags
	private static final String A_A_PAG = "aPag";
	/**
	 * Tag, attribute and value names are matched with compareToIgnoreCase, so the case used in the
	 * XML does not matter.
	 */
	private static final String A_DESCRIZIONE = "Descrizione";
	private static final String A_H_POS = "HPos";
	private static final String A_LINK = "Link";
	private static final String A_NAME = "Name";
	private static final String A_NOME = "Nome";
	private static final String A_OBJECTID = "ObjectID";
	private static final String A_TYPE = "Type";
	private static final String A_UNIT = "Unit";
	private static final String A_POS = "Pos";
	private static final String A_W_POS = "WPos";
	private static final String A_X_POS = "XPos";
	private static final String A_Y_POS = "YPos";
	private static final String A_SOMMARIO_TITOLO = "SommarioTitolo";
	private static final String A_TITOLO = "Titolo";
	private static final String A_URL = "url";
	private static final String A_TYPE_M = "type";
	private static final String VALUE_ADV = "Adv";
	private static final String VALUE_CONTENT = "Content";
	private static final String VALUE_RECT = "Rect";
	private static final String VALUE_RECTS = "Rects";
	private static final String VALUE_SECTION = "Section";
	private static final String VALUE_SEZIONE = "Sezione";
	private static final String VALUE_SOMMARIO = "Sommario";
	private static final String VALUE_SOTTOTITOLO = "Sottotitolo";
	private static final String VALUE_TESTO = "Testo";
	private static final String VALUE_TITOLO = "Titolo";
	private static final String VALUE_URL = "Url";
	private static final String VALUE_PAGE_ELEMENT = "PageElement";
	private static final String VALUE_OGGETTO = "Oggetto";
	private static final String VALUE_OBJECT = "Object";
	private static final String VALUE_OCCHIELLO = "Occhiello";
	private static final String VALUE_DIDASCALIA = "Didascalia";
	private static final String VALUE_IMAGE = "Image";
	// status
	public static int INITIAL = 0;
	/**
	 * Status codes are plain mutable statics compared by value. LOADED means the bytes arrived or
	 * are about to be parsed, and PARSED means parsing has finished.
	 */
	public static int LOADING = 1;
	public static int LOADED = 2;
	public static int FAILED = 3;
	public static int PARSED = 4;
	
	/**
	 * Read and written only through the synchronized accessors, so the loader threads and the
	 * callback see a consistent value.
	 */
	private int annotationStatus;

	public synchronized int getAnnotationStatus() {
		return annotationStatus;
	}

	public synchronized void setAnnotationStatus(int annotationStatus) {
		this.annotationStatus = annotationStatus;
	}

	/**
	 * Held weakly so this object does not keep the page, context or issue alive. Callers must keep
	 * them reachable for as long as loading can run.
	 */
	private WeakReference<Page> page;
	/**
	 * Null until a parse has run, and null again after clearAnnotation or after a parse that hit
	 * an error.
	 */
	private Vector<Annotation> annotations;
	private WeakReference<Context> context;
	private WeakReference<Issue> issue;
	/**
	 * Overwritten by every Sezione or PageElement start tag, so it holds the last section seen in
	 * the parsed file.
	 */
	private String section;

	public AnnotationPage(Page page, Context context, Issue issue) {
		this.page = new WeakReference<Page>(page);
		this.context = new WeakReference<Context>(context);
		this.issue = new WeakReference<Issue>(issue);
		setAnnotationStatus(INITIAL);
	}

	public Vector<Annotation> getAnnotations() {
		return this.annotations;
	}

	/**
	 * Cuts at the first ".pdf" found case-insensitively and drops everything after it. For
	 * example, "P01.PDF" becomes "P01.xml" and "a.pdf.bak" becomes "a.xml". Names without ".pdf"
	 * come back unchanged.
	 */
	private String changePageName(String fileName) {
		int iPos = fileName.toLowerCase().indexOf(".pdf");
		if (iPos != -1) {
			StringBuilder sb = new StringBuilder(fileName.substring(0, iPos));
			sb.append(".xml");
			return sb.toString();
		}
		return fileName;
	}

	/**
	 * Joins the issue base URL and the XML name with no separator, so the base URL must already
	 * end with "/".
	 */
	private String pageAnnotationURL() {
		String pageName = changePageName(page.get().getPageFileName());
		StringBuffer ret = new StringBuffer();
		ret.append(issue.get().getIssueBaseURL());
		ret.append(pageName);
		return ret.toString();
	}

	/**
	 * Relative to the app's files directory. loadAndParseLocalAnnotation adds that directory in
	 * front.
	 */
	private String pageAnnotationPath() {
		String pageName = changePageName(page.get().getPageFileName());
		StringBuffer ret = new StringBuffer();
		ret.append(page.get().getPageLocalFolder());
		ret.append("/");
		ret.append(pageName);
		return ret.toString();
	}

	/**
	 * Leaves the status unchanged when offline or when needToLoad says no fetch is needed.
	 * Otherwise it marks LOADING and queues the request, and the result comes back through
	 * onRemoteCallComplete.
	 */
	public void loadAnnotationPageInBackground(double checkPoint) {
		ConnectionProperties pageCP = createAnnotationPageConnectionPropertyObject(checkPoint);
		if (!NetworkUtilities.isOnline(context.get())
				|| !NetworkUtilities.needToLoad(pageCP)) {
			return;
		}
		setAnnotationStatus(LOADING);
		LogHandler.log("AnnotationPage-loadAnnotationPage remote file: "
				+ this.changePageName(page.get().getPageFileName()), 4);
		RemoteCallTask.backgroundManager.push(pageCP, ConnectionManager.BACKGROUND_MANAGER);
	}

	/**
	 * Runs on the caller's thread. It drops the old annotations before fetching, and falls back to
	 * the local file when offline or when no fetch is needed. Any Throwable is only logged, so the
	 * status stays wherever the sequence stopped.
	 */
	public void loadSynchAnnotationPage() {
		try {
			// A checkpoint of 0 means no "checkPoint" property is added.
			ConnectionProperties pageCP = createAnnotationPageConnectionPropertyObject(0);
			if (NetworkUtilities.needToLoad(pageCP)) {
				if (NetworkUtilities.isOnline(context.get())) {
					if (annotations != null) {
						annotations.clear();
						annotations = null;
					}
					setAnnotationStatus(LOADING);
					LogHandler
							.log("AnnotationPage-loadAnnotationPage remote file: "
									+ this.changePageName(page.get()
											.getPageFileName()), 4);
					HTTPSupport httpSupport = HTTPSupport
							.executeGet(pageCP);
					setAnnotationStatus(LOADED);
					// The HTTP body is parsed directly from the stream here and is not read back
					// from disk.
					annotations = parseAnnotation(httpSupport.inputStream);
					httpSupport.inputStream.close();
					httpSupport.inputStream = null;
					setAnnotationStatus(PARSED);
				} else {
					loadAndParseLocalAnnotation();
				}
			} else {
				loadAndParseLocalAnnotation();
			}
		} catch (Throwable tr) {
			LogHandler.log("AnnotationPage.loadSynchAnnotationPage",
					4, tr);
		}
	}

	/**
	 * Clears the current annotations and queues the request on the fast manager. The long
	 * checkpoint is widened to double when stored and narrowed again in onRemoteCallComplete. When
	 * offline or up to date, the local file is used at once.
	 */
	public void loadAnnotationPageOnDemand(long checkPoint) {
		ConnectionProperties pageCP = createAnnotationPageConnectionPropertyObject(checkPoint);
		if (NetworkUtilities.needToLoad(pageCP)) {
			if (NetworkUtilities.isOnline(context.get())) {
				if (annotations != null) {
					annotations.clear();
					annotations = null;
				}
				setAnnotationStatus(LOADING);
				LogHandler.log("AnnotationPage-loadAnnotationPage remote file: "
						+ this.changePageName(page.get().getPageFileName()),
						4);
				RemoteCallTask.fastManager.push(pageCP, ConnectionManager.FAST_MANAGER);
			} else {
				this.loadAndDisplayLocalAnnotationOnThread(checkPoint);
			}
		} else {
			this.loadAndDisplayLocalAnnotationOnThread(checkPoint);
		}
	}

	/**
	 * Changes the status only when annotations existed, and moves it back to LOADING rather than
	 * INITIAL.
	 */
	public void clearAnnotation() {
		if (annotations != null) {
			annotations.clear();
			annotations = null;
			setAnnotationStatus(LOADING);
		}
	}

	/**
	 * Builds the property map that NetworkUtilities and the connection managers read. Optional
	 * entries (checkPoint, timeStamp, timeToLive) are added only when they have a value. A null
	 * cookie version or secure flag passes through as null; otherwise the configuration string is
	 * parsed.
	 */
	private ConnectionProperties createAnnotationPageConnectionPropertyObject(
			double checkPoint) {
		ConnectionProperties annotationConnectionProperty = new ConnectionProperties();
		annotationConnectionProperty.addProperty("mainURL",
				pageAnnotationURL());
		annotationConnectionProperty.addProperty("fileName",
				this.changePageName(page.get().getPageFileName()));
		annotationConnectionProperty.addProperty("localFolder",
				page.get().getPageLocalFolder());
		annotationConnectionProperty.addProperty("timeout", 15000);
		annotationConnectionProperty.addProperty("context", context.get());
		annotationConnectionProperty.addProperty("listener",
				(RemoteCallListener) this);
		if (DocumentConfiguration.COOKIE_AVAILABILITY) {
			annotationConnectionProperty.resetCookies();
			annotationConnectionProperty.setCoockiesValue(
					DocumentConfiguration.COOKIE_NAME,
					DocumentConfiguration.COOKIE_VALUE,
					DocumentConfiguration.COOKIE_DOMAIN,
					DocumentConfiguration.COOKIE_PATH,
					DocumentConfiguration.COOKIE_VERSION == null ? null
							: Integer
									.parseInt(DocumentConfiguration.COOKIE_VERSION),
					DocumentConfiguration.COOKIE_SECURE == null ? null
							: Boolean
									.parseBoolean(DocumentConfiguration.COOKIE_SECURE));
		}
		if (checkPoint != 0) {
			// Autoboxed as a Double. onRemoteCallComplete casts it back to Double, so the two
			// types must stay in step.
			annotationConnectionProperty.addProperty("checkPoint", checkPoint);
		}
		if (page.get().getPageTimestamp() != null) {
			annotationConnectionProperty.addProperty("timeStamp", page.get()
					.getPageTimestamp());
		}
		if (DocumentConfiguration.TIME_TO_LIVE != null) {
			annotationConnectionProperty.addProperty("timeToLive",
					Integer.valueOf(DocumentConfiguration.TIME_TO_LIVE));
		}
		return annotationConnectionProperty;
	}

	/**
	 * With annotations already in memory, it marks PARSED and displays on the caller's thread.
	 * Otherwise a worker thread parses the local file and then displays.
	 */
	private void loadAndDisplayLocalAnnotationOnThread(long checkPoint) {
		if (annotations == null) {
			Thread annotationThread = new Thread(
					(Runnable) new DocumentRunnable(checkPoint) {
						@Override
						public void run() {
							// A request whose checkpoint no longer matches the page skips parsing.
							// The display call below still receives its checkpoint.
							if (getThreadCheckPoint() == page.get()
									.getPageCheckPoint()) {
								loadAndParseLocalAnnotation();
							}
							page.get().displayPageWithAnnotation(
									getThreadCheckPoint(), false);
						}
					});
			// Thread.MAX_PRIORITY is 10, so the worker runs at priority 9.
			annotationThread.setPriority(Thread.MAX_PRIORITY - 1);
			annotationThread.start();
		} else {
			setAnnotationStatus(PARSED);
			page.get()
					.displayPageWithAnnotation(checkPoint, false);
		}
	}

	/**
	 * Full path is files directory + "/" + local folder + "/" + XML name, so folder "issue1" with
	 * page "p3.pdf" opens ".../files/issue1/p3.xml". A missing file sets FAILED and leaves
	 * annotations as they were.
	 */
	public void loadAndParseLocalAnnotation() {
		try {
			File rootDir = context.get().getFilesDir();
			StringBuilder sbToBeOpen = new StringBuilder();
			sbToBeOpen.append(rootDir.getAbsolutePath());
			sbToBeOpen.append("/");
			sbToBeOpen.append(pageAnnotationPath());
			File tmpFile = new File(sbToBeOpen.toString());
			if (tmpFile.exists()) {
				LogHandler.log("Page-loadAndDisplayLocalAnnotation file: "
						+ this.changePageName(page.get().getPageFileName()),
						4);
				FileInputStream inputStream = new FileInputStream(tmpFile);
				setAnnotationStatus(LOADED);
				annotations = parseAnnotation(inputStream);
				inputStream.close();
				setAnnotationStatus(PARSED);
			} else {
				LogHandler
						.log("Annotation-NO!!! loadAndDisplayLocalAnnotation file: "
								+ this.changePageName(page.get()
										.getPageFileName()), 4);
				setAnnotationStatus(FAILED);
			}
		} catch (Throwable e) {
			LogHandler.log(
					"Annotation-NO!!! loadAndDisplayLocalAnnotation file: "
							+ this.changePageName(page.get().getPageFileName()),
					4, e);
			setAnnotationStatus(FAILED);
		}
	}

	/**
	 * Does nothing; the result is handled in onRemoteCallComplete instead.
	 */
	@Override
	public void parse(InputStream httpInputStream,
			ConnectionProperties connectionPoperty, HTTPUtility httpSupport) {
	}

	/**
	 * Single pass over the pull-parser events. currentAnnotation and isArticle carry state from an
	 * element's start tag to its children and its end tag. Returns null for a null stream or any
	 * parse error, and an empty vector when no annotation elements appear.
	 */
	private Vector<Annotation> parseAnnotation(InputStream annotationStream) {
		Vector<Annotation> currentAnnotations = null;
		Annotation currentAnnotation = null;
		boolean isArticle = false;
		if (annotationStream == null)
			return null;
		currentAnnotations = new Vector<Annotation>();
		try {
			XmlPullParserFactory parserCreator = XmlPullParserFactory
					.newInstance();
			XmlPullParser parser = parserCreator.newPullParser();
			parser.setInput(annotationStream, null);
			int parserEvent = parser.getEventType();
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				// Null for text events, but only START_TAG and END_TAG, which always have a name,
				// reach the comparisons.
				String tag = parser.getName();
				switch (parserEvent) {
				case XmlPullParser.START_TAG:
					if (tag.compareToIgnoreCase(VALUE_SEZIONE) == 0) {
						section = parser
								.getAttributeValue(null, A_NOME);
					} else if (tag.compareToIgnoreCase(VALUE_PAGE_ELEMENT) == 0)
						section = parser.getAttributeValue(null, VALUE_SECTION);
					else if (tag.compareToIgnoreCase(VALUE_OGGETTO) == 0
							|| tag.compareToIgnoreCase(VALUE_OBJECT) == 0) {
						String name = parser.getAttributeValue(null, A_NOME);
						String x = parser.getAttributeValue(null, A_X_POS);
						String y = parser.getAttributeValue(null, A_Y_POS);
						String w = parser.getAttributeValue(null, A_W_POS);
						String h = parser.getAttributeValue(null, A_H_POS);
						String unit = parser.getAttributeValue(null, A_UNIT);
						String type = parser.getAttributeValue(null, A_TYPE_M);
						String aPag = parser.getAttributeValue(null, A_A_PAG);
						// The lowercase "type" attribute wins, and "Type" is used only when it is
						// absent.
						if (type == null)
							type = parser
									.getAttributeValue(null, A_TYPE);
						// Content children are read only for articles, so isArticle must be set
						// before they are reached.
						isArticle = checkArticleType(parser, type);
						currentAnnotation = new Annotation(name, x, y, w, h,
								unit, type, aPag, page.get()
										.getPagePosition());
					} else if (tag.compareToIgnoreCase(VALUE_ADV) == 0) {
						String name = parser.getAttributeValue(null, A_NAME);
						String x = parser.getAttributeValue(null, A_X_POS);
						String y = parser.getAttributeValue(null, A_Y_POS);
						String w = parser.getAttributeValue(null, A_W_POS);
						String h = parser.getAttributeValue(null, A_H_POS);
						String unit = parser.getAttributeValue(null, A_UNIT);
						String type = null;
						type = "video";
						currentAnnotation = new Annotation(name, x, y, w, h,
								unit, type, null, page.get()
										.getPagePosition());
						// Adv elements are stored as soon as their start tag is seen, with type
						// forced to "video". Oggetto and Object elements are stored at their end
						// tag.
						currentAnnotations.add(currentAnnotation);
					} else if (tag.compareToIgnoreCase(VALUE_URL) == 0) {
						// A Url outside an open annotation is ignored.
						if (currentAnnotation != null) {
							String position = parser.getAttributeValue(null,
									A_POS);
							String link = parser.getAttributeValue(null, A_LINK);
							String descrizione = parser.getAttributeValue(null,
									A_DESCRIZIONE);
							String type = parser.getAttributeValue(null,
									A_TYPE);
							currentAnnotation.setAnnotationUrl(position, link,
									descrizione, type);
						}
					} else if (tag.compareToIgnoreCase(VALUE_CONTENT) == 0) {
						if (isArticle && currentAnnotation != null) {
							getArticleContent(parser, currentAnnotation);
						}
					} else if (tag.compareToIgnoreCase(VALUE_RECTS) == 0) {
						// getBorders consumes events up to the matching Rects end tag, so the
						// outer loop resumes after it.
						if (currentAnnotation != null)
							currentAnnotation.setRects(this.getBorders(parser));
					}
					break;
				case XmlPullParser.END_TAG:
					
					 // Closing an object stores it and resets the per-object state, so later Url,
					 // Content or Rects tags attach to nothing until the next object opens.
					 if(tag.compareToIgnoreCase(VALUE_OBJECT) == 0 || tag.compareToIgnoreCase(
					 VALUE_OGGETTO) == 0)
					 { 
						if (currentAnnotation != null)
							currentAnnotations.add(currentAnnotation);
						currentAnnotation = null;
						isArticle = false;
					}
					break;
				}
				parserEvent = parser.next();
			}
		} catch (Throwable e) {
			LogHandler.log("AnnotationPage.parseAnnotation", 4, e);
			return null;
		}
		LogHandler.log("AnnotationPage.parseAnnotation done: " + this.changePageName(page.get().getPageFileName()), 4);
		return currentAnnotations;
	}

	/**
	 * True only when the type is "articolo", in any letter case.
	 */
	private boolean checkArticleType(XmlPullParser parser, String encoded) {
		if (encoded == null || encoded.length() <= 0)
			return false;
		if (encoded.compareToIgnoreCase("articolo") != 0)
			return false;
		return true;
	}

	/**
	 * Steps past the Rects start tag and collects each Rect child that has non-empty XPos, YPos,
	 * WPos and HPos. Returns null when none qualifies or on any error. It stops on the Rects end
	 * tag without advancing, so the caller's next() moves past it.
	 */
	private Vector<AnnotationRect> getBorders(XmlPullParser parser) {
		Vector<AnnotationRect> currentRects = null;
		boolean exit = false;
		try {
			parser.next();
			int parserEvent = parser.getEventType();
			while (!exit) {
				String tag = parser.getName();
				switch (parserEvent) {
				case XmlPullParser.START_TAG:
					if (tag.compareToIgnoreCase(VALUE_RECT) == 0) {
						String x = parser
								.getAttributeValue(null, A_X_POS);
						String y = parser
								.getAttributeValue(null, A_Y_POS);
						String w = parser
								.getAttributeValue(null, A_W_POS);
						String h = parser
								.getAttributeValue(null, A_H_POS);
						String titleCode = parser.getAttributeValue(
								null, A_TITOLO);
						String unit = parser.getAttributeValue(null,
								A_UNIT);
						String objectid = parser.getAttributeValue("",
								A_OBJECTID);
						// A missing ObjectID is stored as an empty string rather than null.
						if (objectid == null)
							objectid = "";
						if (x != null && x.length() > 0 && y != null
								&& y.length() > 0 && h != null
								&& h.length() > 0 && w != null
								&& w.length() > 0) {
							if (currentRects == null)
								currentRects = new Vector<AnnotationRect>();
							currentRects.add(new AnnotationRect(x, y, w, h,
									unit, titleCode, objectid));
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if (tag.compareToIgnoreCase(VALUE_RECTS) == 0)
						exit = true;
					break;
				}
				if (!exit) {
					parserEvent = parser.next();
				}
			}
		} catch (Throwable e) {
			LogHandler.log("AnnotationPage.getBorders", 4, e);
			currentRects = null;
		}
		return currentRects;
	}

	/**
	 * Reads text children until the Content end tag. nextText leaves the parser on each child's
	 * end tag, and the loop's next() steps past it. On error, fields already set are kept.
	 */
	private void getArticleContent(XmlPullParser parser,
			Annotation currentAnnotation) {
		boolean exit = false;
		try {
			parser.next();
			int parserEvent = parser.getEventType();
			while (!exit) {
				String tag = parser.getName();
				switch (parserEvent) {
				case XmlPullParser.START_TAG:
					if (tag.compareToIgnoreCase(VALUE_OCCHIELLO) == 0) {
						currentAnnotation.setSubhead(parser.nextText());
					} else if (tag.compareToIgnoreCase(VALUE_TITOLO) == 0) {
						currentAnnotation.setTitle(parser.nextText());
					} else if (tag.compareToIgnoreCase(VALUE_SOTTOTITOLO) == 0) {
						currentAnnotation.setSubTitle(parser.nextText());
					} else if (tag.compareToIgnoreCase(VALUE_SOMMARIO) == 0
							|| tag.compareToIgnoreCase(A_SOMMARIO_TITOLO) == 0) {
						currentAnnotation.setSummary(parser.nextText());
					} else if (tag.compareToIgnoreCase(VALUE_TESTO) == 0) {
						currentAnnotation.setText(parser.nextText());
					} else if (tag.compareToIgnoreCase(VALUE_DIDASCALIA) == 0) {
						currentAnnotation.setDidascalia(parser.nextText());
					} else if (tag.compareToIgnoreCase(VALUE_IMAGE) == 0) {
						// Only the url attribute of Image is read, with no text content.
						String imageURL = parser.getAttributeValue(null, A_URL);
						currentAnnotation.setImageURL(imageURL);
					}
					break;
				case XmlPullParser.END_TAG:
					if (tag.compareToIgnoreCase(VALUE_CONTENT) == 0)
						exit = true;
					break;
				}
				if (!exit) {
					parserEvent = parser.next();
				}
			}
		} catch (Throwable tr) {
			LogHandler.log("AnnotationPage.getArticleContent", 4, tr);
		}
	}

	/**
	 * HTTP 200 gives LOADED and anything else, including a null result, gives FAILED. When the
	 * connectionManager property is 2 and the stored checkpoint still matches the page's, it loads
	 * and displays the local file. For example, 42 is pushed, stored as 42.0, read back as 42 and
	 * compared.
	 */
	@Override
	public void onRemoteCallComplete(ConnectionProperties connectionProperty,
			HTTPUtility httpSupport) {
		if (httpSupport != null && httpSupport.statusCode == 200)
			setAnnotationStatus(LOADED);
		else
			setAnnotationStatus(FAILED);
		if (connectionProperty != null
				&& connectionProperty.getProperty("connectionManager") != null) {
			int manager = ((Integer) connectionProperty
					.getProperty("connectionManager")).intValue();
			if (manager == 2) {
				long checkPoint = ((Double) connectionProperty
						.getProperty("checkPoint")).longValue();
				if (checkPoint == page.get().getPageCheckPoint()) {
					this.loadAndDisplayLocalAnnotationOnThread(checkPoint);
				}
			}
		}
	}

	/**
	 * True as soon as one annotation has type "video" or "imagegallery", ignoring case, so any Adv
	 * element makes it true. An error during the scan is logged and gives false.
	 */
	public boolean containsMultimedia() {
		boolean bRet = false;
		try {
			if (annotations != null) {
				for (int i = 0; i < annotations.size(); i++) {
					Annotation annotation = (Annotation) annotations
							.elementAt(i);
					if (annotation.type().equalsIgnoreCase("video")
							|| annotation.type().equalsIgnoreCase(
									"imagegallery")) {
						bRet = true;
						break;
					}
				}
			}
		} catch (Throwable tr) {
			LogHandler.log("AnnotationPage.containsMultimedia", 4, tr);
		}

		return bRet;
	}
}
