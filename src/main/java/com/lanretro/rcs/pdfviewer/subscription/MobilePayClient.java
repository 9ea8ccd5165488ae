package com.lanretro.rcs.pdfviewer.subscription;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.DeviceUtil;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.document.RCSProduct;
import com.lanretro.document.RCSProductFile;
import com.lanretro.document.connection.HTTPUtility;
import com.lanretro.rcs.pdfviewer.RCSApplication;
import com.lanretro.rcs.pdfviewer.RCSMainActivity;
import com.lanretro.rcs.pdfviewer.RCSOggiPerTe;
import com.lanretro.rcs.pdfviewer.RCSOptions;
import com.lanretro.rcs.pdfviewer.RCSPurchasingObserve;
import com.lanretro.rcs.pdfviewer.RCSSplashScreen;
import com.lanretro.rcs.pdfviewer.RCSStartMessage;
import com.lanretro.rcs.viewer.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MobilePayClient {

	/** File di configurazione */
	public final static String CONFIG_XML = "config.xml";
	
	
	/** Nome del file contenente le impostazioni generali della REST */
	public final static String SETTINGS_XML = "settings.xml";

	/** Nomme del file contenente le adv */
	public final static String ADV_XML = "adv.xml";

	/** Nomme del file contenente lo status */
	public final static String STATUS_XML = "status.xml";

	/** Nomme del file contenente la login */
	public final static String USER_ID_XML = "UserID.xml";


	/** Paramento degli url di REST */
	private final static String CONFIGURATION_OSID = "osid";
	private final static String CONFIGURATION_GROUPID = "groupid";
	private final static String CONFIGURATION_VERSION = "version";
	private final static String CONFIGURATION_MANUFACTURER = "systemmanufacturer";
	private final static String CONFIGURATION_PRODUCTNAME = "systemproductname";
	private final static String CONFIGURATION_SKU = "systemsku";
	private final static String CONFIGURATION_FINGERPRINT = "fingerprint";

	/** Parametri per le chiamate in REST */
	private final static String PARAM_APPID = "appid";
	private final static String PARAM_RUNAID = "runaid";
	private final static String PARAM_USERID = "userid";
	private final static String PARAM_TOKEN = "token";
	private final static String PARAM_PASSWORD = "password";
	private final static String PARAM_USERNAME = "username";
	private final static String PARAM_APPNAME = "appname";
	private final static String PARAM_APPVERSION = "appversion";
	private final static String PARAM_OSVERSION = "osversion";
	private final static String PARAM_DEVICETYPE = "devicetype";
	private final static String PARAM_UDID = "udid";
	private final static String PARAM_PURCHASE_DATE = "purchaseDate";
	private final static String PARAM_RECEIP_ID = "receiptId";
	private final static String PARAM_PCODE = "pcode";
	private final static String PARAM_PRODUCT_ID = "prodid";
	private final static String PARAM_TYPO = "typo";
	private final static String PARAM_ED = "ed";
	private final static String PARAM_AMAZON_USER_ID = "amazonuserid";
	
	
	
	/** Risultati della REST */
	private String errorCode = "";
	private String errorMessage = "";
	private String errorReason = "";
	private Vector<RCSSubscriptionItem> subscriptions;
	private boolean isSubscriptionValid;
	private static MobilePayClient instance;
	private WeakReference<Activity> clientActivity;
	private RCSLoginItem loginItem;
	private Vector<RCSConfigurationItem> configurations;
	private HashMap<String, HashMap<String, String>> settings;
	private HashMap<String, HashMap<String, String>> adv;
	private HashMap<String, HashMap<String, String>> mainadv;
	
	public HashMap<String, HashMap<String, String>> getMainadv() {
		return mainadv;
	}

	public MobilePayClient() {
		
		instance = this;
		configurations = null;
		settings = null;
		loginItem = null;
		subscriptions = null;
		isSubscriptionValid = false;
	}
	
	public Activity getClientActivity() {
		return clientActivity.get();
	}
	
	public HashMap<String, HashMap<String, String>> getSettings() {
		return settings;
	}
	
	public HashMap<String, HashMap<String, String>> getADV() {
		return adv;
	}
	
	public Vector<RCSSubscriptionItem> getSubscriptions() {
		return subscriptions;
	}
	
	public boolean isSubscriptionValid() {
		return isSubscriptionValid;
	}
	
	public RCSLoginItem getLoginItem() {
		return loginItem;
	}
	
	public void setLoginItem(RCSLoginItem loginItem) {
		this.loginItem = loginItem;
	}
	
	public static MobilePayClient getMobilePayClient() {
		return instance;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorReason() {
		return errorReason;
	}

	public void setErrorReason(String errorReason) {
		this.errorReason = errorReason;
	}
	
	public void init(Activity clientActivity) {
		try {
			this.clientActivity = new WeakReference<Activity>(clientActivity);
			// Recuperiamo il path per il download del file di configurazione
			String configurationPathRoot = MobileInfoDevice.getConfigurationPathRoot(clientActivity);
			String configurationPath = createConfigurationPath(configurationPathRoot);
			// Avviamo il servizio di recupero del file di configurazione
			RCSConfiguration configConnection = new RCSConfiguration(MobilePayClient.getMobilePayClient(), clientActivity);
			configConnection.loadConfiguration(configurationPath);
		} catch (Throwable tr) {
			LogHandler.log("MobilePayClient.int", 16, tr);
		}
	}

	/**
	 * Callback al termine del connection class per il file di configurazione
	 * In caso di successo avvia il caricamento del file contenente i path per i 
	 * servizi delle varie chiamate in REST e contenente il path delle adv
	 * STEP: 2
	 * @param configurations
	 */
	public void configConnectionDone(Vector<RCSConfigurationItem> configurations) {
		
		LogHandler.log("MobilePayClient.configConnectionDone", 16);
		// Salviamo le configurazioni come configurazione centrale
		this.configurations = configurations;
		// Iniziamo il caricamento del file contenente le adv
		RCSADV advConnection = new RCSADV(this, getClientActivity());
		advConnection.loadADVSettings();
		// E avviamo l'acquisizione del file SETTINGS.xml
		RCSSettings settingsConnection = new RCSSettings(this, getClientActivity());
		settingsConnection.loadSettings();

	}
	
	/**
	 * Callback in caso di fallimento della connection class per il file di configurazione
	 * In questo caso non va a buon fine la richiesta del file di configurazione.
	 * STEP: 2
	 */
	public void configConnectionFail() {
		// Se fallisce controlla solamente la data per vedere se attivare o meo la app
		checkSubscriptionDate(false);
	}

	/**
	 * @return L'istanza del file contenente la configurazione per le SETTINGS
	 */
	public RCSConfigurationItem getSettingsItem() {
		
		if (configurations != null) {
			
			for (int i = 0; i < configurations.size(); i++) {
				
				RCSConfigurationItem item = configurations.get(i);
				
				if (item.getItemID().compareToIgnoreCase(SETTINGS_XML) == 0) {
					
					return item;
				}
			}
			
			return null;
		
		} else {
			
			return null;
		}
	}
	
	/**
	 * @return L'istanza del file contenente la configurazione per la ADV
	 */
	public RCSConfigurationItem getADVItem() {
		
		if (configurations != null) {
			
			for (int i = 0; i < configurations.size(); i++) {
				
				RCSConfigurationItem item = configurations.get(i);
				
				if (item.getItemID().compareToIgnoreCase(ADV_XML) == 0) {
					
					return item;
				}
			}
			
			return null;
			
		} else {
			
			return null;
		}
	}
		
	/**
	 * Callback eseguita quando la prima chiamata per la gestione ADV
	 * va a buon fine
	 * STEP: 3
	 * @param adv
	 */
	public void advConnectionDone(HashMap<String, HashMap<String, String>> adv) {
		
		try {
			// Salviamo le impostazioni
			this.adv = adv;
			if (RCSSplashScreen.getInstance()!=null && !RCSSplashScreen.getInstance().isFinishing()) {
				
				RCSSplashScreen.getInstance().loadedADVConfiguration();
			}
		} catch (Throwable tr) {
			LogHandler.log("MobilePayClient-advConnectionDone", 16, tr);
		}
	}
		
	/**
	 * Callback eseguita in caso di fallimento di connessione alla REST
	 * per la richiesta delle impostazioni per la ADV
	 * STEP 3
	 */
	public void advConnectionFail() {
		// Nessun controllo poichè la ADV può non esistere
	}
	
	/**
	 * Callback eseguita quando la prima chiamata in REST dedicata alla 
	 * richiesta delle impostazioni generale va a buon fine.
	 * Parte subito la richiesta della login
	 * STEP 4
	 * @param settings
	 */
	public void settingsConnectionDone(HashMap<String, HashMap<String, String>> settings) {
		
		try {
			
			// Salviamo le impostazioni
			this.settings = settings;
			// Avviamo la richiesta per la login
			RCSLogin login = new RCSLogin(MobilePayClient.getMobilePayClient(), getClientActivity()); 
			login.runStartLogin();
			
			// E richiediamo anche i dati per il pop-up di tutti i giorni
			String url = createPathFromHashItem(settings.get("getPopup"));
			RCSOggiPerTeInfo oggiPerTe = new RCSOggiPerTeInfo(this, getClientActivity());
			oggiPerTe.runRequest(url);
		
			requestTraceEdition();
			
		} catch (Throwable tr) {
			
			LogHandler.log("MobilePayClient-settingsConnectionDone", 16, tr);
		}
	}
	
	/**
	 * Callback eseguita in caso di fallimento di connessione alla REST
	 * per la richiesta delle impostazioni generali
	 * STEP 4
	 */
	public void settingsConnectionFail() {
		// Se fallisce la richiesta delle settings controllo solamente la data di scadenza 
		// per vedere se abilitare o meno la app
		checkSubscriptionDate(false);
	}
	
	/**
	 * Ricerca ed eventualmente isola la subscription per il canale passato
	 * @param channel
	 * @param subscriptions
	 * @return La subscription valida
	 */
	public RCSSubscriptionItem getSubscriptionForChannel(String channel, Vector<RCSSubscriptionItem> subscriptions) {
		
		if (channel != null) {
			
			if (subscriptions != null) {
				
				String ch;
				for (int i = 0; i < subscriptions.size(); i++) {
					
					ch = subscriptions.elementAt(i).getChannel();
					if (ch.compareToIgnoreCase(channel) == 0) {
						
						return subscriptions.elementAt(i);
					}
				}
				
				// Non l'ha trovato
				return null;
			
			} else {
				
				return null;
			}
		
		} else {
			
			if (subscriptions != null && subscriptions.size() != 0) {
				
				return subscriptions.elementAt(0);
			
			} else {
				
				// Provo il canale della versione
				String RCSchannel = MobileInfoDevice.getSubscriptionChannel(getClientActivity());
				
				if (RCSchannel != null) {
					
					return getSubscriptionForChannel(RCSchannel, subscriptions);
				
				} else {
					
					return null;
				}
			}
		}
	}
	
	/**
	 * Callback eseguita al termine dell'autenticazione
	 * STEP 6A
	 */
	public void loginSuccess(RCSLoginItem loginItem) {
		// Se tutto e` ok aggiorno il login item ed eseguo la verifica delle subscription per il canale di questa
		// app. Passo true perche deve fare la verifica con Amazon solo perche sono nel primo giro.
		try {
			
			setLoginItem(loginItem);
			
			checkSubscription(true, false);
		
		} catch (Throwable tr) {
			
			LogHandler.log("MobilePayClient-loginSuccess", 16, tr);
		}
	}
	
	/**
	 * Callback eseguita in caso di fallimento dell'autenticazione
	 */
	public void loginFail() {
		
		try {
			
			setLoginItem(null);
			
			if(RCSOptions.getActivity()!= null && !RCSOptions.getActivity().isFinishing()){
				
				RelativeLayout loginViewContainer = (RelativeLayout)RCSOptions.getActivity().findViewById(R.id.loginViewContainer);
				
				if(loginViewContainer != null && loginViewContainer.getVisibility() == View.VISIBLE) {
				
					RCSOptions.getActivity().loginFail();
					
				}	
				
			} else {
				
				checkSubscription(true, false);
			}
			
		} catch (Throwable tr) {
			
			LogHandler.log("MobilePayClient-loginFail", 16, tr);
		}
	}
	
	/**
	 * Esegue la richiesta di autenticazione al canale
	 * @param userName
	 * @param password
	 */
	public void runLogin(String userName, String password) {
		
		try {
			
			if (userName != null && password != null) {
				
				if (settings != null) {
					
					// Memorizzo l'user name e la password in modo da poterli recuperare in seguito		
					setNewLoginItem(userName, password);
					
					// Costruisco la url
					String url = createPathFromHashItem(settings.get("login-url"));
					
					RCSLogin login = new RCSLogin(MobilePayClient.getMobilePayClient(), getClientActivity(), userName, password);
					login.runLogin(url);
				}
			}
			
		} catch (Throwable tr) {
			
			LogHandler.log("MobilePayClient-runLogin", 4, tr);
		}
	}
	
	/**
	 * Effettua la richiesta di sconnessione del servizio
	 */
	public void runLogout() {
		
		try {
			
			if (getLoginItem() != null) {
				
				getLoginItem().clean();
				setLoginItem(null);
			}
			
			// Anche se fallisce la chiamata distruggo l'utente
			File pathFilesDir = getClientActivity().getFilesDir();
			String fullPath = pathFilesDir.getAbsolutePath() + "/" + MobilePayClient.USER_ID_XML;
			
			File loginFile = new File(fullPath);
			
			if (loginFile.exists()) {
				
				if (loginFile.delete()) {
					
					LogHandler.log("MobilePayClient-runLogout DELETE LOGIN FILE", 16);
				} else {
					
					LogHandler.log("MobilePayClient-runLogout NO DELETE LOGIN FILE", 16, true);
				}
			}
	
		} catch (Throwable tr) {
			
			LogHandler.log("MobilePayClient-runLogout", 4, tr);
		}
	}
	
	/**
	 * Setta un nuovo login item
	 * @param account
	 * @param pwd
	 */
	private void setNewLoginItem(String account, String pwd) {
		
		if (getLoginItem() != null) {
			
			getLoginItem().clean();
		
		} else {
			
			setLoginItem(new RCSLoginItem());
		}
		
		getLoginItem().setUserName(account);
		getLoginItem().setPassword(pwd);
	}
	
	
	/**
	 * Callback eseguita al termine della richiesta della lista delle subscription
	 * di questa app per canale.
	 * Viene quindi salvata le subscription e partita la verifica della data
	 * STEP 8
	 * @param subscriptions
	 */
	public void subscriptionSuccess(Vector<RCSSubscriptionItem> subscriptions, boolean fromBackground) {
		
		this.subscriptions = subscriptions;
		
		checkSubscriptionDate(fromBackground);
		RCSStartMessage.displayStartMessages();
		
		
	}
	
	/**
	 * Callback eseguita in caso di fallimento nel recupero delle subscription
	 * della attaule app
	 * STEP 8
	 */
	public void subscriptionFail(boolean fromBackground) {
		
		isSubscriptionValid = false;
		
		if (RCSMainActivity.isBilling()) {
			
			RCSMainActivity.getActivity().updateSubscriptionStatus();
			updateOptionview();
		}
		
		RCSStartMessage.displayStartMessages();
	}
	
	private void updateOptionview(){
		
		try {
			
			if(RCSOptions.getActivity()!= null && !RCSOptions.getActivity().isFinishing()){
				
				RCSOptions.getActivity().updateSubscriptionStatus();
				
			}
			
		} catch (Throwable e) {}
	}
	
	
	/**
	 * Callback eseguita al termine di una call a REST e che
	 * serve solamente per considerare valida la app
	 */
	public void subscriptionSuccess() {
		
		isSubscriptionValid = true;
		
		if (RCSMainActivity.isBilling()) {
			
			RCSMainActivity.getActivity().updateSubscriptionStatus();
			updateOptionview();
		
		}
	}
	
	/**
	 * Verifica che la data della attuale subscription non sia scaduta
	 */
	private void checkSubscriptionDate(boolean fromBackground) {
		
		try {
			
			RCSSubscriptionItem subscription = getSubscriptionForChannel(null, subscriptions);
			
			if (subscription == null) {
				
				isSubscriptionValid = false;
				
			} else {
				
				if (subscription.getExpirationDate() != null) {
					
					if (subscription.getExpirationDate().length() > 5) {	
						
						String dateFormat = getClientActivity().getString(R.string.dateFormatSubscription);
						
						// Controllo la data
						SimpleDateFormat curFormater = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
						Date expirationDate;
						
						try {
							
							expirationDate = curFormater.parse(subscription.getExpirationDate());
						
						} catch (Throwable tr) {
							
							subscriptionFail(fromBackground);
						
							LogHandler.log("MobilePayClient-checkSubscriptionDate", 4, tr);
							
							return;
						}
						
						Date currentDate = new Date();
						
						if (currentDate.before(expirationDate)) {
							
							subscriptionSuccess();
						
						} else {
							
							subscriptionFail(fromBackground);
						}
						
					} else {
						
						subscriptionFail(fromBackground);
						
					}
					
				} else {
					
					subscriptionFail(fromBackground);
				}
			}
			
		} catch (Throwable e) {
			
			subscriptionFail(fromBackground);
		
			LogHandler.log("MobilePayClient-checkSubscriptionDate", 16, e);
		}
	}
	
	/**
	 * Richiede al servizio zdi verificare la lista delle sottoscrizioni correnti per il canale corrente
	 * @param checkAmazon passare true al primo giro e false a tutti i giri successivi
	 */
	public void checkSubscription(boolean checkAmazon, boolean fromBackground) {
	
		try {
			
			RCSPurchasingObserve.setFromBackground(fromBackground);
			
			// Recupero l'url per la chiamata di verifica della data della subscription
			String paht = createPathFromHashItem(settings.get("checkSubscription"));
	
			// Avviamo il servizio di verifica
			RCSSubscription checkSubscription = new RCSSubscription(MobilePayClient.getMobilePayClient(), getClientActivity(), checkAmazon, fromBackground);
			checkSubscription.runCheckSubscription(paht);
		
		} catch (Throwable e) {
			
			LogHandler.log("MobilePayClient-checkSubscriptionDate", 16, e);
		}
	}
	
	/**
	 * Richiede al servizio di verificare la sottoscrizione per il canale corrente
	 * @param executeCheckSubscription Solo se si passa TRUE esegue la verifca della data della sottoscrizione
	 */
	public void extendSubscription(boolean executeCheckSubscription, boolean fromBackground) {
	
		try {
			
			// Prepara i parametri della richiesta di estensione
			if (RCSMainActivity.getActivity().getPurchasing() != null && RCSMainActivity.getActivity().getPurchasing().getReceiptId() != null) {
				
				HashMap<String, String> extendSubscriptionParams = settings.get("extendSubscription");
				String extendSubscriptionPath = extendSubscriptionParams.get("path");
				
				List<NameValuePair> params = getExtendsubscriptionParams(extendSubscriptionParams);
				
				// Avviamo il servizio di estensione
				RCSExtendSubscription extendSubscription = new RCSExtendSubscription(MobilePayClient.getMobilePayClient(), getClientActivity(), executeCheckSubscription, fromBackground);
				extendSubscription.runExtendCheckSubscription(extendSubscriptionPath, params);
				
			} else {
				
				subscriptionFail(fromBackground);
				
			}
			
		} catch (Throwable e) {
		
			LogHandler.log("MobilePayClient-extendSubscription", 16, e);
		}
	}
	
	/***
	 * Estrae tutti i valori della chiamata per l'estensione
	 * @return
	 */
	private List<NameValuePair> getExtendsubscriptionParams(HashMap<String, String> extendSubscriptionParams) {
		
		try {
			
			if (extendSubscriptionParams == null || extendSubscriptionParams.size() == 0) {
				
				return null;
			
			} else {
				
				// Recupera le chiavi
				Vector<String> params = new Vector<String>();
				Set<String> keys = extendSubscriptionParams.keySet();
				Object[] keysArray = keys.toArray();
				for (int i = 0; i < keys.size(); i++) {
					
					String str = (String) keysArray[i];
					if (str.contains("value")) {
						
						params.add(extendSubscriptionParams.get(str));
					}
				}
				
				// Recupera i valori
				String paramName;
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				if (params != null && params.size() > 0) {
					
					for (int i=0; i<params.size(); i++) {
						
						paramName = params.get(i);
						
						if (paramName.equalsIgnoreCase(PARAM_RUNAID) || paramName.equalsIgnoreCase(PARAM_USERID)) {
							
							// E` un parametro diverso a seconda che l'utente sia loggato (in questo caso viene inviato il runaid)
							// o se l'utente non e` loggato (in questo casso viene inviato il machine id)
							if (getLoginItem() != null && getLoginItem().getRunaID() != null) {
								
								pairs.add(new BasicNameValuePair(paramName, getLoginItem().getRunaID()));
							
							} else {
								
								String UDID = DeviceUtil.getUDID(getClientActivity());
								
								if (UDID != null) {
									
									pairs.add(new BasicNameValuePair(paramName, UDID));
								
								} else {
									
									pairs.add(new BasicNameValuePair(paramName, ""));
								}
							}
						
						} else if (paramName.equalsIgnoreCase(PARAM_UDID)) {
							
							String UDID = DeviceUtil.getUDID(getClientActivity());
							
							if (UDID != null) {
								
								pairs.add(new BasicNameValuePair(paramName, UDID));
							
							} else {
								
								pairs.add(new BasicNameValuePair(paramName, ""));
							}
							
						} else if (paramName.equalsIgnoreCase(PARAM_APPID)) {
							
							String appID = MobileInfoDevice.ApplicationID;
							
							if (appID != null) {
								
								pairs.add(new BasicNameValuePair(paramName, appID));
							
							} else {
								
								pairs.add(new BasicNameValuePair(paramName, ""));
							}
							
						} else if (paramName.equalsIgnoreCase(PARAM_PRODUCT_ID)) {
							
							if (RCSMainActivity.getActivity().getPurchasing() != null) {
								
								String productID = RCSMainActivity.getActivity().getPurchasing().getProductID();
								
								if (productID != null) {
									
									pairs.add(new BasicNameValuePair(paramName, productID));
								
								} else {
									
									pairs.add(new BasicNameValuePair(paramName, ""));
								}
							} else {
								
								pairs.add(new BasicNameValuePair(paramName, ""));
							}
							
						} else if (paramName.equalsIgnoreCase(PARAM_PURCHASE_DATE)) {
							
							if (RCSMainActivity.getActivity().getPurchasing() != null) {
								
								String value = RCSMainActivity.getActivity().getPurchasing().getPurchaseDate();
								
								if (value != null) {
									
									pairs.add(new BasicNameValuePair(paramName, value));
								
								} else {
									
									pairs.add(new BasicNameValuePair(paramName, ""));
								}
							} else {
								
								pairs.add(new BasicNameValuePair(paramName, ""));
							}
							
						} else if (paramName.equalsIgnoreCase(PARAM_RECEIP_ID)) {
							
							if (RCSMainActivity.getActivity().getPurchasing() != null) {
								
								String value = RCSMainActivity.getActivity().getPurchasing().getReceiptId();
								
								if (value != null) {
									
									pairs.add(new BasicNameValuePair(paramName, value));
								
								} else {
									
									pairs.add(new BasicNameValuePair(paramName, ""));
								}
							} else {
								
								pairs.add(new BasicNameValuePair(paramName, ""));
							}
							
						} else if (paramName.equalsIgnoreCase(PARAM_PCODE)) {
							
							if (RCSMainActivity.getActivity().getPurchasing() != null) {
								
								String value = RCSMainActivity.getActivity().getPurchasing().getPcode();
								
								if (value != null) {
									
									pairs.add(new BasicNameValuePair(paramName, value));
								
								} else {
									
									pairs.add(new BasicNameValuePair(paramName, ""));
								}
							} else {
								
								pairs.add(new BasicNameValuePair(paramName, ""));
							}
							
						} else if (paramName.equalsIgnoreCase(PARAM_TYPO)) {
							
							String value = getClientActivity().getString(R.string.osidValue);
							
							if (value != null) {
								
								pairs.add(new BasicNameValuePair(paramName, value));
							
							} else {
								
								pairs.add(new BasicNameValuePair(paramName, ""));
							}
							
						} else if (paramName.equalsIgnoreCase(PARAM_AMAZON_USER_ID)) {
							
							if (RCSMainActivity.getActivity().getPurchasing() != null) {
								
								String value = RCSMainActivity.getActivity().getPurchasing().getCurrentUser();
								
								if (value != null) {
									
									pairs.add(new BasicNameValuePair(paramName, value));
								
								} else {
									
									pairs.add(new BasicNameValuePair(paramName, ""));
								}
							} else {
								
								pairs.add(new BasicNameValuePair(paramName, ""));
							}
						}
					}
				}
				
				return pairs;
			}
			
		} catch (Throwable e) {
			
			LogHandler.log("MobilePayClient-getExtendsubscriptionParams", 16, e);
			
			return null;
		}
	}
	
	
	/**
	 * Costruisce la stringa con la URL per il recupero del file di configurazione
	 */
	private String createConfigurationPath(String configurationPathRoot) {
		
		if (configurationPathRoot == null || configurationPathRoot.length() == 0) {
			
			return null;
		}
		
		String[] paramsArray = getClientActivity().getResources().getStringArray(R.array.configParams);
		
		if (paramsArray != null && paramsArray.length > 0) {
			
			String paramName;
			String paramValue = "";
			boolean isFirst = true;
			for (int i=0; i<paramsArray.length; i++) {

				paramName = paramsArray[i];
				
				if (paramName.equalsIgnoreCase(CONFIGURATION_OSID)) {
					
					paramValue = getClientActivity().getString(R.string.osidValue);
				
				} else if (paramName.equalsIgnoreCase(CONFIGURATION_GROUPID)) {
					
					paramValue = getClientActivity().getString(R.string.groupidValue);
					
				} else if (paramName.equalsIgnoreCase(CONFIGURATION_VERSION)) {
				
					paramValue = getClientActivity().getString(R.string.versionValue);
					
				} else if (paramName.equalsIgnoreCase(CONFIGURATION_MANUFACTURER)) {
				
					paramValue = MobileInfoDevice.getGenericInfoDevice(3);
					
				} else if (paramName.equalsIgnoreCase(CONFIGURATION_PRODUCTNAME)) {
				
					paramValue = MobileInfoDevice.getGenericInfoDevice(2);
					
				} else if (paramName.equalsIgnoreCase(CONFIGURATION_SKU)) {
				
					paramValue = MobileInfoDevice.getGenericInfoDevice(4);
					
				} else if (paramName.equalsIgnoreCase(CONFIGURATION_FINGERPRINT)) {
				
					paramValue = MobileInfoDevice.getGenericInfoDevice(6);
					
				} 

				if (paramValue == null) {
					
					paramValue = "";
				}
				
				try {
					
					paramValue = URLEncoder.encode(paramValue, "utf-8");
				
				} catch (Throwable tr) {
					
					paramValue = "";
				}
					
				if (isFirst) {
					
					configurationPathRoot = configurationPathRoot + "?" + paramName + "=" + paramValue;
					isFirst = false;
				
				} else {
					
					configurationPathRoot = configurationPathRoot + "&" + paramName + "=" + paramValue;
				}
			}
		}
		
		return configurationPathRoot;
	}
	
	/**
	 * Recupera il valore di ID dell'utente senza dipendere dalla registrazione.
	 * @return Se viene trovato un valore sigificativo quello viene comunque torna altrimenti viene tornato un valore vuoto
	 */
	protected String getEmptyUserID() {
		
		String UDID = DeviceUtil.getUDID(getClientActivity());
		
		if (UDID == null) {
			
			UDID = "";
		}
		
		return UDID;
	}
	
	/**
	 * Costruisce la URL da usare per la chiamata REST e la torna
	 * @param item
	 * @return
	 */
	public String createPathFromHashItem(HashMap<String, String> item) {
		
		if (item == null) {
			
			return null;
		}
		
		String path = item.get("path");
		
		if (path == null || path.length() == 0) {
			
			return null;
		}
		
		// Poi recuper i parametri
		// Recupera le chiavi
		Vector<String> params = new Vector<String>();
		Set<String> keys = item.keySet();
		Object[] keysArray = keys.toArray();
		for (int i = 0; i < keys.size(); i++) {
			
			String str = (String) keysArray[i];
			if (str.contains("value")) {
				
				params.add(item.get(str));
			}
		}
		
		
		// proviamo ad aggiungere l'URL base
		if (!path.substring(0,4).equalsIgnoreCase("http")){
			
			path = MobileInfoDevice.getConfigurationDomain(getClientActivity()) + "/" + path;
		}
		
		// Ora recupero i valori
		String paramName;
		String paramValue = "";
		if (params != null && params.size() > 0) {
			
			boolean isFirst = true;
			for (int i=0; i<params.size(); i++) {
				
				paramName = params.get(i);
				
				if (paramName.equalsIgnoreCase(PARAM_APPID)) {
					
					if (MobileInfoDevice.ApplicationID != null) {
						
						paramValue = MobileInfoDevice.ApplicationID;
					
					} else {
						
						paramValue = "";
					}
					
				} else if (paramName.equalsIgnoreCase(PARAM_RUNAID) || paramName.equalsIgnoreCase(PARAM_USERID)) {
					
					// E` un parametro diverso a seconda che l'utente sia loggato (in questo caso viene inviato il runaid)
					// o se l'utente non e` loggato (in questo casso viene inviato il machine id)
					if (getLoginItem() != null && getLoginItem().getRunaID() != null) {
						
						paramValue = getLoginItem().getRunaID();
					
					} else {
						
						paramValue = getEmptyUserID();
					}
					
				} else if (paramName.equalsIgnoreCase(PARAM_TOKEN)) {
					
					if (getLoginItem() != null && getLoginItem().getToken() != null) {
						
						paramValue = getLoginItem().getToken();
					
					} else {
						
						paramValue = "";
					}
					
				} else if (paramName.equalsIgnoreCase(PARAM_USERNAME)) {
					
					if (getLoginItem() != null && getLoginItem().getUserName() != null) {
						
						paramValue = getLoginItem().getUserName();
					
					} else {
						
						paramValue = "";
					}
					
				} else if (paramName.equalsIgnoreCase(PARAM_PASSWORD)) {
					
					if (getLoginItem() != null && getLoginItem().getPassword() != null) {
						
						paramValue = getLoginItem().getPassword();
					
					} else {
						
						paramValue = "";
					}
					
				} else if (paramName.equalsIgnoreCase(PARAM_UDID)) {
					
					if (DeviceUtil.getUDID(getClientActivity()) != null) {
						
						paramValue = DeviceUtil.getUDID(getClientActivity());
					
					} else {
						
						paramValue = "";
					}

				} else if (paramName.equalsIgnoreCase(PARAM_APPNAME)) {
					
					String appname = getClientActivity().getString(R.string.app_name);
					String appid = MobileInfoDevice.ApplicationID;
					
					appname = appname + " :: " + appid;
					paramValue = appname;
					
				} else if (paramName.equalsIgnoreCase(PARAM_APPVERSION)) {
					
					String appversion = MobileInfoDevice.getApplicationVersion(getClientActivity());
					
					if (appversion != null) {
						
						paramValue = appversion;
					
					} else {
						
						paramValue = "";
					}
					
				} else if (paramName.equalsIgnoreCase(PARAM_OSVERSION)) {
					
					String osversion = MobileInfoDevice.getGenericInfoDevice(4);
					
					if (osversion != null) {
						
						paramValue = osversion;
					
					} else {
						
						paramValue = "";
					}
					
				} else if (paramName.equalsIgnoreCase(PARAM_DEVICETYPE)) {
					
					String devicetype = MobileInfoDevice.getGenericInfoDevice(5);
					
					if (devicetype != null) {
						
						paramValue = devicetype;
					
					} else {
						
						paramValue = "";
					}
					
				} else if (paramName.equalsIgnoreCase(PARAM_PRODUCT_ID)) {
					
					if (RCSMainActivity.getActivity().getPurchasing() != null) {
						
						String productID = RCSMainActivity.getActivity().getPurchasing().getProductID();
						
						if (productID != null) {
							
							paramValue = productID;
						
						} else {
							
							paramValue = "";
						}
					} else {
						
						paramValue = "";
					}
					
				} else if (paramName.equalsIgnoreCase(PARAM_PURCHASE_DATE)) {
					
					if (RCSMainActivity.getActivity().getPurchasing() != null) {
						
						String value = RCSMainActivity.getActivity().getPurchasing().getPurchaseDate();
						
						if (value != null) {
							
							paramValue = value;
						
						} else {
							
							paramValue = "";
						}
					
					} else {
						
						paramValue = "";
					}
					
				} else if (paramName.equalsIgnoreCase(PARAM_RECEIP_ID)) {
					
					if (RCSMainActivity.getActivity().getPurchasing() != null) {
						
						String value = RCSMainActivity.getActivity().getPurchasing().getReceiptId();
						
						if (value != null) {
							
							paramValue = value;
						
						} else {
							
							paramValue = "";
						}
					} else {
						
						paramValue = "";
					}
					
				} else if (paramName.equalsIgnoreCase(PARAM_TYPO)) {
					
					
					if (RCSMainActivity.getActivity().getPurchasing() != null) {
						
						String value = RCSMainActivity.getActivity().getPurchasing().getPcode();
						
						if (value != null) {
							
							paramValue = value;
						
						} else {
							
							paramValue = "";
						}
					} else {
						
						paramValue = "";
					}
					
				} else if (paramName.equalsIgnoreCase(PARAM_AMAZON_USER_ID)) {

					if (RCSMainActivity.getActivity().getPurchasing() != null) {
						
						String value = RCSMainActivity.getActivity().getPurchasing().getCurrentUser();
						
						if (value != null) {
							
							paramValue = value;
						
						} else {
							
							paramValue = "";
						}
					} else {
						
						paramValue = "";
					}
				}
				
				try {
					
					paramValue = URLEncoder.encode(paramValue, "utf-8");
				
				} catch (Throwable tr) {
					
					paramValue = "";
				}
					
				if (isFirst) {
					
					path = path + "?" + paramName + "=" + paramValue;
					isFirst = false;
				
				} else {
					
					path = path + "&" + paramName + "=" + paramValue;
				}
			}
		}

		return path;
	}
	
	/**
	 * Costruisce la URL da usare per la chiamata REST e la torna
	 * @param item
	 * @param urlType
	 * @return
	 */
	public String createPathFromHashItem(HashMap<String, String> item, String urlType) {
		
		if (item == null) {
			
			return null;
		}
		
		String path = item.get("path");
		
		if (path == null || path.length() == 0) {
			
			return null;
		}
		
		// Poi recuper i parametri
		// Recupera le chiavi
		Vector<String> params = new Vector<String>();
		Set<String> keys = item.keySet();
		Object[] keysArray = keys.toArray();
		for (int i = 0; i < keys.size(); i++) {
			
			String str = (String) keysArray[i];
			if (str.contains("value")) {
				
				params.add(item.get(str));
			}
		}
		
		
		// proviamo ad aggiungere l'URL base
		if (!path.substring(0,4).equalsIgnoreCase("http")){
			
			path = MobileInfoDevice.getConfigurationDomain(getClientActivity()) + "/" + path;
		}
		
		// Ora recupero i valori
		String paramName;
		String paramValue = "";
		if (params != null && params.size() > 0) {
			
			boolean isFirst = true;
			for (int i=0; i<params.size(); i++) {
				
				paramName = params.get(i);
				
				if (paramName.equalsIgnoreCase(PARAM_APPID)) {
					
					if (MobileInfoDevice.ApplicationID != null) {
						
						paramValue = MobileInfoDevice.ApplicationID;
					
					} else {
						
						paramValue = "";
					}
					
				} else if (paramName.equalsIgnoreCase(PARAM_RUNAID) ) {

					if (getLoginItem() != null && getLoginItem().getRunaID() != null) {
						
						paramValue = getLoginItem().getRunaID();
					
					} else {
						
						paramValue = getEmptyUserID();
					}
					
					
				} else if (paramName.equalsIgnoreCase(PARAM_USERID)) {
					
					// E` un parametro diverso a seconda che l'utente sia loggato (in questo caso viene inviato il runaid)
					// o se l'utente non e` loggato (in questo casso viene inviato il machine id)
					if (getLoginItem() != null && getLoginItem().getRunaID() != null) {
						
						paramValue = getLoginItem().getRunaID();
					
					} else {
						
						if (urlType.equals("catalog")){
							
							paramValue = "";
							
						}else{
							
							paramValue = getEmptyUserID();
						}
					}
					
				} else if (paramName.equalsIgnoreCase(PARAM_TOKEN)) {
					
					if (getLoginItem() != null && getLoginItem().getToken() != null) {
						
						paramValue = getLoginItem().getToken();
					
					} else {
						
						paramValue = "";
					}
					
				} else if (paramName.equalsIgnoreCase(PARAM_USERNAME)) {
					
					if (getLoginItem() != null && getLoginItem().getUserName() != null) {
						
						paramValue = getLoginItem().getUserName();
					
					} else {
						
						paramValue = "";
					}
					
				} else if (paramName.equalsIgnoreCase(PARAM_PASSWORD)) {
					
					if (getLoginItem() != null && getLoginItem().getPassword() != null) {
						
						paramValue = getLoginItem().getPassword();
					
					} else {
						
						paramValue = "";
					}
					
				} else if (paramName.equalsIgnoreCase(PARAM_UDID)) {
					
					if (DeviceUtil.getUDID(getClientActivity()) != null) {
						
						paramValue = DeviceUtil.getUDID(getClientActivity());
					
					} else {
						
						paramValue = "";
					}

				} else if (paramName.equalsIgnoreCase(PARAM_APPNAME)) {
					
					String appname = getClientActivity().getString(R.string.app_name);
					String appid = MobileInfoDevice.ApplicationID;
					
					appname = appname + " :: " + appid;
					paramValue = appname;
					
				} else if (paramName.equalsIgnoreCase(PARAM_APPVERSION)) {
					
					String appversion = MobileInfoDevice.getApplicationVersion(getClientActivity());
					
					if (appversion != null) {
						
						paramValue = appversion;
					
					} else {
						
						paramValue = "";
					}
					
				} else if (paramName.equalsIgnoreCase(PARAM_OSVERSION)) {
					
					String osversion = MobileInfoDevice.getGenericInfoDevice(4);
					
					if (osversion != null) {
						
						paramValue = osversion;
					
					} else {
						
						paramValue = "";
					}
					
				} else if (paramName.equalsIgnoreCase(PARAM_DEVICETYPE)) {
					
					String devicetype = MobileInfoDevice.getGenericInfoDevice(5);
					
					if (devicetype != null) {
						
						paramValue = devicetype;
					
					} else {
						
						paramValue = "";
					}
					
				} else if (paramName.equalsIgnoreCase(PARAM_PRODUCT_ID)) {
					
					if (RCSMainActivity.getActivity().getPurchasing() != null) {
						
						String productID = RCSMainActivity.getActivity().getPurchasing().getProductID();
						
						if (productID != null) {
							
							paramValue = productID;
						
						} else {
							
							paramValue = "";
						}
					} else {
						
						paramValue = "";
					}
					
				} else if (paramName.equalsIgnoreCase(PARAM_PURCHASE_DATE)) {
					
					if (RCSMainActivity.getActivity().getPurchasing() != null) {
						
						String value = RCSMainActivity.getActivity().getPurchasing().getPurchaseDate();
						
						if (value != null) {
							
							paramValue = value;
						
						} else {
							
							paramValue = "";
						}
					
					} else {
						
						paramValue = "";
					}
					
				} else if (paramName.equalsIgnoreCase(PARAM_RECEIP_ID)) {
					
					if (RCSMainActivity.getActivity().getPurchasing() != null) {
						
						String value = RCSMainActivity.getActivity().getPurchasing().getReceiptId();
						
						if (value != null) {
							
							paramValue = value;
						
						} else {
							
							paramValue = "";
						}
					} else {
						
						paramValue = "";
					}
					
				} else if (paramName.equalsIgnoreCase(PARAM_TYPO)) {
					
					
					if (RCSMainActivity.getActivity().getPurchasing() != null) {
						
						String value = RCSMainActivity.getActivity().getPurchasing().getPcode();
						
						if (value != null) {
							
							paramValue = value;
						
						} else {
							
							paramValue = "";
						}
					} else {
						
						paramValue = "";
					}
					
				} else if (paramName.equalsIgnoreCase(PARAM_AMAZON_USER_ID)) {
					
					if (RCSMainActivity.getActivity().getPurchasing() != null) {
						
						String value = RCSMainActivity.getActivity().getPurchasing().getCurrentUser();
						
						if (value != null) {
							
							paramValue = value;
						
						} else {
							
							paramValue = "";
						}
					} else {
						
						paramValue = "";
					}
				}
				
				try {
					
					paramValue = URLEncoder.encode(paramValue, "utf-8");
				
				} catch (Throwable tr) {
					
					paramValue = "";
				}
					
				if (isFirst) {
					
					path = path + "?" + paramName + "=" + paramValue;
					isFirst = false;
				
				} else {
					
					path = path + "&" + paramName + "=" + paramValue;
				}
			}
		}

		return path;
	}
	
	
	/**
	 * Estrae la edizione locale corrente e la invia al server remoto per il mantenimento
	 * delle statistiche
	 */
	private void requestTraceEdition() {
		
		Thread traceEditionThread = new Thread(new Runnable() {
			
			public void run() {
				
				String editionName = RCSApplication.getPreferedLocalEditionName(MobilePayClient.this.getClientActivity());
				
				if (editionName != null) {
					
					String paramName;
					
					// Recupero i dati per la chiamata di traccia
					HashMap<String, String> traceParams = settings.get("traceEdition");
					
					// E creo la url per la chiamata
					// Prima estraggo il path base
					String path = traceParams.get("path");
					
					// Poi recuper i parametri
					// Recupera le chiavi
					Vector<String> params = new Vector<String>();
					Set<String> keys = traceParams.keySet();
					Object[] keysArray = keys.toArray();
					for (int i = 0; i < keys.size(); i++) {
						
						String str = (String) keysArray[i];
						if (str.contains("value")) {
							
							params.add(traceParams.get(str));
						}
					}
					
					
					if (path != null && path.length() != 0) {
						
						// Costruisco i parametri per la chiamata POST
						List<NameValuePair> pairs = new ArrayList<NameValuePair>();
						
						// proviamo ad aggiungere l'URL base
						if (!path.substring(0,4).equalsIgnoreCase("http")) {
							
							path = MobileInfoDevice.getConfigurationDomain(getClientActivity()) + "/" + path;
						}
						
						// Ora recupero i valori
						if (params != null && params.size() > 0) {
							for (int i=0; i<params.size(); i++) {
								
								paramName = params.get(i);
								
								if (paramName.equalsIgnoreCase(PARAM_APPID)) {
									
									String appID = MobileInfoDevice.ApplicationID;
									
									if (appID != null) {
										
										pairs.add(new BasicNameValuePair(paramName, appID));
									
									} else {
										
										pairs.add(new BasicNameValuePair(paramName, ""));
									}
									
								} else if (paramName.equalsIgnoreCase(PARAM_RUNAID) || paramName.equalsIgnoreCase(PARAM_USERID)) {
									
									// E` un parametro diverso a seconda che l'utente sia loggato (in questo caso viene inviato il runaid)
									// o se l'utente non e` loggato (in questo casso viene inviato il machine id)
									if (getLoginItem() != null && getLoginItem().getRunaID() != null) {
										
										pairs.add(new BasicNameValuePair(paramName, getLoginItem().getRunaID()));
									
									} else {
										
										String UDID = DeviceUtil.getUDID(getClientActivity());
										
										if (UDID != null) {
											
											pairs.add(new BasicNameValuePair(paramName, UDID));
										
										} else {
											
											pairs.add(new BasicNameValuePair(paramName, ""));
										}
									}
									
								} else if (paramName.equalsIgnoreCase(PARAM_UDID)) {
									
									String UDID = DeviceUtil.getUDID(getClientActivity());
									
									if (UDID != null) {
										
										pairs.add(new BasicNameValuePair(paramName, UDID));
									
									} else {
										
										pairs.add(new BasicNameValuePair(paramName, ""));
									}
								
								} else if (paramName.equalsIgnoreCase(PARAM_ED)) {
									
									// Aggiunge l'edizione in che si sta leggendo
									pairs.add(new BasicNameValuePair(paramName, editionName));
								}
							}
						}
						
						ConnectionProperties itemConnectionProperty = new ConnectionProperties();
						itemConnectionProperty.addProperty("mainURL", path);
						itemConnectionProperty.addProperty("timeout", 15000);
						HTTPUtility.executePost(itemConnectionProperty, pairs);
					}
				}
			}
		});
		
		traceEditionThread.setPriority(Thread.MIN_PRIORITY);
		traceEditionThread.start();
	}
	
	/**
	 * Reset all storedfields
	 */
	public void clearError(){
		
		setErrorCode("");
		
		setErrorReason("");
		
		setErrorMessage("");
	}
	
	/**
	 * Callback eseguita al termine della richiesta dei dati del pop-up OggiPerTe
	 * @param oggiPerTeItem
	 */
	public void OggiPerTeSuccess(RCSOggiPerTeItem oggiPerTeItem) {
		
		if (oggiPerTeItem != null) {
			
			if (oggiPerTeItem.isActive()) {
				
				RCSOggiPerTe.displayOggiPerTeIcon();
				
				// Verifica se deve mandare in automatico il pop-up da aprire
				if (oggiPerTeItem.isOpen()) {
					
					RCSOggiPerTe.displayOggiPerTeView(oggiPerTeItem.getPath());
				}
			}
		}
	}
	
	
	private void restoremainhash(HashMap<String, HashMap<String, String>> dest){
				
		dest.clear();
		
		
		Set<String> keysSet = mainadv.keySet();
		Object[] keys = keysSet.toArray();
		for (int i = 0; i < keys.length; i++) 
		{
	    	dest.put((String)keys[i], mainadv.get((String)keys[i]));
	    	
		}

	}
	
	public void setmainadv(){
		
		RCSProductFile productFile = RCSApplication.getProductFile();
		
		if(mainadv!=null && productFile!=null && productFile.getAdvFile()!=null && productFile.getAdvFile().getbPresent().get()){
		
			restoremainhash(adv);
			
			RCSMainActivity.getActivity().advRestartFromOtherActivity();
		
		}
	}
	
	private void setmainhashvalues(HashMap<String, HashMap<String, String>> src){
		
		try {
			
			Set<String> keysSet = src.keySet();
			Object[] keys = keysSet.toArray();
			mainadv = new HashMap<String, HashMap<String, String>>();
			for (int i = 0; i < keys.length; i++) 
			{
		    	mainadv.put((String)keys[i], src.get((String)keys[i]));
		    	
			}
			
		} catch (Exception ex) {
			LogHandler.log("MobilePayClient-replaceadv", 16, ex);
		}
	}
	
	
	public void replaceadv(RCSProduct product) {
		
		try {
			
			RCSProductFile productFile = RCSApplication.getProductFile();
			
			if(productFile!=null && productFile.getAdvFile()!=null && productFile.getAdvFile().getbPresent().get()){
				
				if (mainadv == null)
					setmainhashvalues(adv);
				
				HashMap<String, HashMap<String, String>> tmpadv = productFile.getAdvFile().getAdv(product.getName());
				
				replaceadvvalues(tmpadv);
				
				RCSMainActivity.getActivity().advRestartFromOtherActivity();
			}
			
		} catch (Exception ex) {
			LogHandler.log("MobilePayClient-replaceadv", 16, ex);
		}
	}
	
	private void replaceadvvalues(HashMap<String, HashMap<String, String>> tmpadv){
		
		try {
			
		if (tmpadv == null)
		{
			//delete all
			
			adv.remove("interstitial");
			adv.remove("logo");
			adv.remove("intropage");
			adv.remove("piedone");
			adv.remove("articolo");
			adv.remove("articlebanner");
		}
		else
		{
			if (tmpadv.containsKey("interstitial"))
				adv.put("interstitial",tmpadv.get("interstitial"));
			else
				adv.remove("interstitial");

			if (tmpadv.containsKey("logo"))
				adv.put("logo",tmpadv.get("logo"));
			else
				adv.remove("logo");

			if (tmpadv.containsKey("intropage"))
				adv.put("intropage",tmpadv.get("intropage"));
			else
				adv.remove("intropage");
			
			if (tmpadv.containsKey("piedone"))
				adv.put("piedone",tmpadv.get("piedone"));
			else
				adv.remove("piedone");
			
			if (tmpadv.containsKey("articolo"))
				adv.put("articolo",tmpadv.get("articolo"));
			else
				adv.remove("articolo");
			
			if (tmpadv.containsKey("articlebanner"))
				adv.put("articlebanner",tmpadv.get("articlebanner"));
			else
				adv.remove("articlebanner");
		}

			
		} catch (Exception ex) {
			LogHandler.log("MobilePayClient-replaceadvvalues", 16, ex);
		}
	}
}
