package com.lanretro.rcs.ADVManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;

import com.lanretro.CommonObjects.ConnectionProperties;
import com.lanretro.CommonObjects.HTTPSupport;
import com.lanretro.CommonObjects.LogHandler;
import com.lanretro.CommonObjects.NetworkUtilities;
import com.lanretro.CommonObjects.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Background task that builds ImageProperties for one ad from a description string, reading the
 * keys "context", "localFolder" and "fileName" of the first ConnectionProperties. Only element 0
 * of the arguments is used. A null result or a non-valid status makes onPostExecute hide the view.
 */
public class ADVLoader extends AsyncTask<ConnectionProperties, Void, ImageProperties> {
	
	private static final String HEIGHT_TAG = "oas_tailley";
	private static final String WIDTH_TAG = "oas_taillex";
	private static final String IMAGE_LINK = "urlCliente";
	private static final String IMAGE_NAME = "oas_file_gif";
	private static final String IMAGE_URL = "oas_urlimg";
	
	/**
	 * Tags with embedded quotes match only the quoted form, so a bare word like maniglia in other
	 * text does not count.
	 */
	private static final String MANIGLIA = "\"maniglia\"";
	private static final String HEIGHT_TAG_PIEDONE_LAN = "oas_LAND_tailley";
	private static final String WIDTH_TAG_PIEDONE_LAN = "oas_LAND_taillex";
	private static final String IMAGE_LINK_PIEDONE_LAN = "LAND_urlCliente";
	private static final String IMAGE_NAME_PIEDONE_LAN = "oas_file_gif_LAND_piedone";
	private static final String IMAGE_URL_PIEDONE_LAN = "oas_LAND_urlimg_2";
	
	private static final String PIEDONE_POR = "\"piedone\"";
	private static final String IMAGE_NAME_PIEDONE_POR = "oas_file_gif_piedone";
	private static final String IMAGE_URL_PIEDONE_POR = "oas_urlimg_2";

	private static final String PIEDONE_LAN = "\"LAND_piedone\"";
	private static final String IMAGE_NAME_MANIGLIA = "oas_file_gif_maniglia";
	private static final String IMAGE_URL_MANIGLIA = "oas_urlimg_1";
	
	private static final String CLICCABLE = "Cliccabile";
	private static final String END_DATE = "EndDate";
	private static final String ANIMATION_TIME = "DurataAnimazione";
	private static final String APERTURA_AUTOMATICA = "AperturaAutomatica";
	private static final String GHOST = "ghost";
	private static final String EMPTY_GIF = "empty.gif";
	private static final String SPACER_GIF = "spacer.gif";
	
	private static final String DIV = "</div>";
	
	private ADVView view = null;
	private IADVLoader caller = null;
	private String ADVInformation = null;
	
	/**
	 * Setters should run before execute(), because doInBackground reads these fields on the worker
	 * thread without taking the lock.
	 */
	public synchronized void setADVInformation(String advInformation) {
		this.ADVInformation = advInformation;
	}
	
	public synchronized void setCaller(IADVLoader caller) {
		this.caller = caller;
	}
	
	public synchronized void setView(ADVView view) {
		this.view = view;
	}
	
	/**
	 * carica le informazioni dell'adv da locale
	 */
	private void loadADVInformation(String filePath) {				
		// On a read error ADVInformation keeps its previous value. When called from
		// getLocalADVInformation that value is null.
		try { 					
			FileInputStream fis = new FileInputStream(new File(filePath));			
			ADVInformation = Utilities.convertStreamToString(fis);	
			
			//chiudi gli stream
			fis.close();
		} catch (Throwable tr) {
			LogHandler.log("ADVLoader.loadADVInformation", 16, tr);
		}
	}
	
	@Override
	protected ImageProperties doInBackground(ConnectionProperties... ADVConnectionProperties) {		
		try {
			//create ImageProperties			
			ImageProperties imageProperties = null;
			
			//se necessario esegui la get per le informazioni sulla pubblicita' nel banner
			if (ADVConnectionProperties != null && ADVConnectionProperties[0] != null) {				
				imageProperties = new ImageProperties();
				
				//se sono state chiamate le attività del controller esistono già le informazioni
				if (ADVInformation != null) {							
					//prima esegui il parse
					parse(ADVInformation, imageProperties);
					
					//se l'adv non e' valido cancella le informazioni ed esci
					if (imageProperties.getImageStatus() == ImageProperties.IMAGE_INVALID) {
						deleteADVInfo(ADVConnectionProperties[0], ADVInformation);
						return imageProperties;
					} else if (isBanner(ADVInformation)) {
						//se è un banner e non ho il link per la maniglia non ha senso salvare
						if (imageProperties.getFullImageURLManiglia() == null) {
							//imposta lo stato di errore e cancella le informazioni
							imageProperties.setImageStatus(ImageProperties.IMAGE_ERROR);
							deleteADVInfo(ADVConnectionProperties[0], ADVInformation);	
							return imageProperties;
						}			
						
						// The description is stored before the images are fetched, so a later
						// offline run can parse it again.
						saveADVInfo(ADVConnectionProperties[0], ADVInformation);						
					} else {
						//se non ho l'url dell'immagine non ha senso salvare
						if (imageProperties.getFullImageURL() == null) {
							//imposta lo stato di errore e cancella le informazioni
							imageProperties.setImageStatus(ImageProperties.IMAGE_ERROR);
							deleteADVInfo(ADVConnectionProperties[0], ADVInformation);	
							return imageProperties;
						}						
						
						saveADVInfo(ADVConnectionProperties[0], ADVInformation);
					}
				} else {
					//recupera le informazioni dell'adv in locale
					getLocalADVInformation(ADVConnectionProperties[0]);
					
					//se non ho trovato informazioni imposta lo stato di errore
					if (ADVInformation == null) {
						imageProperties.setImageStatus(ImageProperties.IMAGE_ERROR);
						// Nothing was read, so this only clears whatever is left in the local
						// folder.
						deleteADVInfo(ADVConnectionProperties[0], ADVInformation);	
						//esci fuori
						return imageProperties;
					}
					
					//faccio il parse
					parse(ADVInformation, imageProperties);
				}

				// This runs for both fresh and stored data. Ghost data from the fresh branch has
				// already returned, so it never reaches this check.
				if (isADVValid(ADVConnectionProperties[0], imageProperties.expiredDate)) {
					imageProperties.setImageStatus(ImageProperties.IMAGE_VALID);

					if (isBanner(ADVInformation)) {				
						//recupera l'immagine per la maniglia
						imageProperties.originalBitmapManiglia = getRemoteOrLocalImage("manigliaImage", imageProperties.getFullImageURLManiglia(),
								ADVConnectionProperties[0]);
						
						//recupera l'immagine per il piedone lan
						imageProperties.originalBitmapPiedoneLan = getRemoteOrLocalImage("piedoneLanImage", imageProperties.getFullImageURLPiedoneLan(),
								ADVConnectionProperties[0]);
						
						//recupera l'immagine per il piedone por
						imageProperties.originalBitmapPiedonePor = getRemoteOrLocalImage("piedonePorImage", imageProperties.getFullImageURLPiedonePor(),
								ADVConnectionProperties[0]);
					} else {
						//recupera l'immagine
						imageProperties.originalBitmap = getRemoteOrLocalImage("defaulImage", imageProperties.getFullImageURL(),
								ADVConnectionProperties[0]);
					}
				} else {
					//non è più valida cancello le informazioni
					deleteADVInfo(ADVConnectionProperties[0], ADVInformation);
					
					//per non fare la postexecute
					imageProperties = null;
				}
			}
			
			//ritorna le proprietà dell'immagine
			return imageProperties;
		} catch (Throwable tr) {
			LogHandler.log("ADVLoader.doInBackground", 16, tr);
		}
		
		 // Any unexpected failure above drops the stored description, so the next run without
		 // fresh data reports an error.
		 deleteADVInfo(ADVConnectionProperties[0], ADVInformation);

		return null;
	}
	
	/**
	 * recupera le informazioni dell'adv in locale
	 */
	private void getLocalADVInformation(ConnectionProperties ADVConnectionProperties) {								
		try {	
			// Path is filesDir[/localFolder]/fileName. The same layout is used by saveADVInfo, so
			// both must change together.
			Context context = (Context) ADVConnectionProperties.getProperty("context");
			
			//determina la directory dove si trova il file
			File filesDirectory = context.getFilesDir();
			
			//imposta il path assoluto
			String absolutePath = filesDirectory.getAbsolutePath();
			
			//aggiungi la localFolder se presente
			if (ADVConnectionProperties.getProperty("localFolder") != null) {
				absolutePath = absolutePath + File.separator + ADVConnectionProperties.getProperty("localFolder");
			}
			
			//imposta il filename
			absolutePath = absolutePath + File.separator + ADVConnectionProperties.getProperty("fileName");
			
			loadADVInformation(absolutePath);							
		} catch (Throwable tr) {
			LogHandler.log("ADVLoader.getLocalADVInformation", 16, tr);
			
			// Errors leave ADVInformation null, which doInBackground treats as no stored data.
			ADVInformation = null;
		}
	}
	
	/**
	 * determina se recuperare l'immagine da remoto o da locale
	 * 
	 * @param imageName
	 * @param imageURL
	 * @param ADVConnectionProperties
	 * @return restituisce il path dell'immagine recuperata, null altrimenti
	 * @throws IOException 
	 */
	private String getRemoteOrLocalImage(String imageName, String imageURL, ConnectionProperties ADVConnectionProperties)
			throws IOException {
		//inizializza l'immagine recuperata
		String imageFilePath = null;
		// Returns a file path, not a bitmap. The local fallback path is built without checking
		// that the file exists.
		try { 
			//determina il contesto
			Context context = (Context) ADVConnectionProperties.getProperty("context");
			
			//se sono on line
			if (NetworkUtilities.isOnline(context) && imageURL != null) {				
				//configura l'immagine
				ConnectionProperties imageConnectionProperty = new ConnectionProperties();
				
				//imposta l'url principale
				imageConnectionProperty.addProperty("mainURL", imageURL);
				
				//scarica l'immagine da remoto
				HTTPSupport httpSupportImage = HTTPSupport.executeGet(imageConnectionProperty);

				//se il server fornisce una risposta valida continua
				if (httpSupportImage != null && httpSupportImage.statusCode == 200 && httpSupportImage.inputStream != null) { 
					//salva in locale l'immagine e recupera l'immagine						
					imageFilePath = getAndSaveRemoteImage(imageName, ADVConnectionProperties, context, httpSupportImage);
				} else
					//se non sono riuscito a scaricare l'immagine prova a cercarla in locale
					if (imageName != null) {
						imageFilePath = getLocalImage(imageName, ADVConnectionProperties, context);
					}

				//chiudi lo stream
				if (httpSupportImage != null && httpSupportImage.inputStream != null) {
					// The response stream is closed here, after getAndSaveRemoteImage has read it
					// to the end.
					httpSupportImage.inputStream.close();
				}
			} else { 
				//cerca in locale
				if (imageName != null) {					
					imageFilePath = getLocalImage(imageName, ADVConnectionProperties, context);	
				}
			}						
		} catch (Throwable tr) {
			LogHandler.log("ADVLoader.getRemoteOrLocalImage", 16, tr);
			
			imageFilePath = null;
		}
		
		//restituisce l'immagine
		return imageFilePath;
	}
	
	/**
	 * recupera l'immagine remota e la salva in locale
	 * 
	 * @param imageName
	 * @param ADVConnectionProperties
	 * @param context
	 * @param httpSupportImage
	 * @return restituisce il path dell'immagine se e' riuscito a salvarla in locale, null altrimenti
	 * @throws IOException
	 */
	private String getAndSaveRemoteImage(String imageName,
			ConnectionProperties ADVConnectionProperties, Context context,
			HTTPSupport httpSupportImage) throws IOException {
		// The whole response is buffered in memory before it is written, so the file is written
		// only after the download has been fully read.
		try {
			//crea la baos
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			//crea il buffer di lettura
			int read = 0;
			// Read buffer of 1024 bytes. The loop stops when read returns -1 at end of stream.
			byte [] bytes = new byte[1024];

			//leggi il contenuto dell'inputstream (immagine) e aggiungila allo stream
			while((read = httpSupportImage.inputStream.read(bytes)) > -1) {
				baos.write(bytes, 0, read);
			}
			
			//svota il baos
			baos.flush();			
									
			//persistilo in locale
			httpSupportImage.inputStream.mark(0);
			InputStream is1 = new ByteArrayInputStream(baos.toByteArray());		
			// The file directory, localFolder and imageName here are the same three parts that
			// getLocalImage joins. Renaming imageName in one place breaks the offline fallback.
			String imageFilePath = httpSupportImage.persistStream(is1, context.getFilesDir(), (String)ADVConnectionProperties.getProperty("localFolder"), imageName);
			is1.close();
			
			//chiudi il baos
			baos.close();
			
			//restituisci l'immagine
			return imageFilePath;
		} catch (Throwable tr) {
			LogHandler.log("ADVLoader.getAndSaveRemoteImage", 16, tr);
		}
		
		//restituisci null
		return null;
	}
	
	/**
	 * recupera l'immagine da locale
	 * 
	 * @param imageName
	 * @param ADVConnectionProperties
	 * @param context
	 * @return il path dell'immagine in locale
	 */
	private String getLocalImage(String imageName,
			ConnectionProperties ADVConnectionProperties, Context context) {
		//inizializza l'immagine
		String imageFilePath = null;
		// Only joins the path. Whether the file exists is left to whoever opens it.
		try {
			//determina la directory dove si trova il file
			File filesDirectory = context.getFilesDir();
			
			//imposta il path assoluto
			String absolutePath = filesDirectory.getAbsolutePath();
			
			//aggiungi la localFolder se presente
			if ((String)ADVConnectionProperties.getProperty("localFolder") != null) {
				absolutePath = absolutePath + File.separator  + (String)ADVConnectionProperties.getProperty("localFolder");
			}
			
			//imposta il filename
			imageFilePath = absolutePath + File.separator + imageName;
		} catch (Throwable tr) {
			LogHandler.log("ADVLoader.getLocalImage", 16, tr);
		}
		
		//restituisci l'immagine
		return imageFilePath;
	}
	
	@Override
    protected void onPostExecute(ImageProperties imageProperties) { 
		// The caller is notified for every outcome, including null. If no caller was set, the
		// exception is only logged.
		try {
			if (view != null) { 
				if (imageProperties != null && imageProperties.getImageStatus() == ImageProperties.IMAGE_VALID) { 
					view.setImageProperties(imageProperties);
				} else {
					// Any result other than IMAGE_VALID, including null, hides the view.
					view.setVisibility(View.GONE);
				}
			}
			
			//chiama il callback
			caller.onRemoteCallComplete(imageProperties);
		} catch (Throwable tr) {
			LogHandler.log("ADVLoader.onPostExecute", 16, tr);
		}
	}
	
	/**
	 * salva le informazioni dell'adv in locale
	 * @param ADVConnectionProperties
	 */
	private void saveADVInfo(ConnectionProperties ADVConnectionProperties, String advInformations) {		
		try {
			Context context = (Context) ADVConnectionProperties.getProperty("context");
			
			//determina la directory dove si trova il file
			File filesDirectory = context.getFilesDir();
			
			//imposta il path assoluto
			String absolutePath = filesDirectory.getAbsolutePath();
			
			//aggiungi la localFolder se presente
			if ((String)ADVConnectionProperties.getProperty("localFolder") != null) {
				absolutePath = absolutePath + File.separator + (String)ADVConnectionProperties.getProperty("localFolder");
				
				//crea la directory se non presente
				File fileToPersist = new File(absolutePath);
				// Only the localFolder directory is created. Without localFolder the file goes
				// straight into the files directory.
				if (!fileToPersist.exists()) {
					fileToPersist.mkdirs();
				}
			}
			
			//imposta il filename
			absolutePath = absolutePath + File.separator + (String)ADVConnectionProperties.getProperty("fileName");
			
			//crea il file
			File fileToPersist = new File(absolutePath);
			
			//persisti il file
			FileOutputStream fos = new FileOutputStream(fileToPersist);
			// This uses the platform default charset. It overwrites any previous description with
			// the same fileName.
			try {
				fos.write(advInformations.getBytes());
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (Throwable tr) {
			LogHandler.log("ADVLoader.saveADVInfo", 16, tr);
		}
	}
	
	/**
	 * cancella il file da locale
	 * @param ADVConnectionProperties
	 * @param advInformations
	 */
	private void deleteADVInfo(ConnectionProperties ADVConnectionProperties, String advInformations) {
		// This removes the whole directory built from the files directory plus localFolder, not
		// just fileName, so images cached there are deleted too. With no localFolder only fileName
		// in the files directory is deleted.
		try {
			Context context = (Context) ADVConnectionProperties.getProperty("context");
			
			//determina la directory dove si trova il file
			File filesDirectory = context.getFilesDir();
			
			//imposta il path assoluto
			String absolutePath = filesDirectory.getAbsolutePath();
			
			//aggiungi la localFolder se presente
			if ((String)ADVConnectionProperties.getProperty("localFolder") != null) {
				absolutePath = absolutePath + File.separator + (String)ADVConnectionProperties.getProperty("localFolder");
			}
			
			//crea il file
			File fileToDelete = new File(absolutePath);

			//senza localFolder cancella solo il file dell'adv
			if ((String)ADVConnectionProperties.getProperty("localFolder") == null) {
				new File(fileToDelete, (String)ADVConnectionProperties.getProperty("fileName")).delete();
				return;
			}
			
			//cancella la directory
			Utilities.deleteDirectory(fileToDelete);						
		} catch (Throwable tr) {
			LogHandler.log("ADVLoader.deleteADVInfo", 16, tr);
		}		
	}
	
	private Bitmap getBitmap(InputStream inputStream) {
		Bitmap bitmap = null;
		try {
			//configura il bitmap options
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inDither = false;
			options.inTempStorage = new byte[16 * 1024];
			
			//crea l'immagine
			bitmap = BitmapFactory.decodeStream(inputStream, null, options);
		} catch (Throwable tr) {
			LogHandler.log("ADVLoader.getBitmap", 16, tr);
		}
		
		//restituisci il bitmap
		return bitmap;
	}
	
	/**
	 * controlla se l'adv e' un fantasma
	 * @param advInformation
	 * @return true se e' un fantasma, false altrimenti
	 */
	private boolean isGhost(String advInformation) {
		//inizializza il valore di ritorno
		boolean isGhost = true;
		
		// Any occurrence of ghost, empty.gif or spacer.gif anywhere in the text marks the ad as a
		// placeholder. A null input counts as not a ghost.
		try {			
			//controlla che non esista uno dei tag
			int indexStart = advInformation.indexOf(GHOST);					
			if (indexStart != -1) {								
				//ritorna
				isGhost = true;
			} else {
				//controlla se empty sta nei patterns posssibili
				indexStart = advInformation.indexOf(EMPTY_GIF);
				if (indexStart != -1) {
					//ritorna
					isGhost = true;
				} else {
					//controlla se spacer sta nei patterns possibili
					indexStart = advInformation.indexOf(SPACER_GIF);
					if (indexStart != -1) {						
						//ritorna
						isGhost = true;
					} else {
						//ritorna non e' un fantasma
						isGhost = false;
					}
				}
			}
		} catch (Throwable tr) {
			LogHandler.log("ADVLoader.isGhost", 16, tr);
			
			//ritorna
			isGhost = false;
		}
		
		return isGhost;
	}
	
	/**
	 * determina se sia un banner
	 * @param advInformation
	 * @return true se è un banner, false altrimenti
	 */
	private boolean isBanner(String advInformation) {
		//inizializza a false
		boolean isBanner = false;
		
		// The quoted "maniglia" decides the banner layout. Parse and doInBackground must both use
		// this test so that they pick the same set of URLs.
		try {						
			//controlla se esiste la keyword maniglia
			int indexStart = advInformation.indexOf(MANIGLIA);					
			if (indexStart != -1) {	
				//è un banner
				isBanner = true;
			} 
		} catch (Throwable tr) {
			LogHandler.log("ADVLoader.isBanner", 16, tr);
			
			//ritorna
			isBanner = false;
		}
		
		return isBanner;
	}
	
	/**
	 * estrae le informazioni relative al banner
	 * @param advInformation
	 * @param tagName
	 * @return le informazioni relative al banner
	 */
	private String getBannerInfo(String advInformation, String tagName) {
		//inizializza
		String localADVInformation = null;
		
		// Returns the text after tagName up to the first </div>. It returns null if the tag or the
		// closing div is missing, and then every field read from that section ends up null.
		try {
			//cerca il tag
			int tagStart = -1;
			int tagStop = -1;
			
			//trova il tag
			tagStart = advInformation.indexOf(tagName);
								
			//controlla se lo ha trovato
			if (tagStart != -1) {
				localADVInformation = advInformation.substring(tagName.length() + tagStart, advInformation.length());
				
				//cerca il div di stop
				tagStop = localADVInformation.indexOf(DIV);
				
				if (tagStop != -1) {
					localADVInformation = localADVInformation.substring(0, tagStop);
				} else {
					localADVInformation = null;
				}
			}
	
		} catch (Throwable tr) {
			LogHandler.log("ADVLoader.getBannerInfo", 16, tr);
			
			//ritorna
			localADVInformation = null;
		}
		
		return localADVInformation;
	}
		
	/**
	 * esegue il parse delle informazioni dalla stringa
	 */
	private void parse(String advInformation, ImageProperties imageProperties) {								
		try {
			//controlla valore valido
			if (advInformation != null && advInformation != "") {
				//controlla se e' un fantasma
				if (isGhost(advInformation)) { 
					//ritorna invalido
					imageProperties.setImageStatus(ImageProperties.IMAGE_INVALID);
				} else {
					//controlla se esiste la keyword maniglia
					if (isBanner(advInformation)) {
						
						//costruisci i dati per la maniglia
						String localADVInformation = getBannerInfo(advInformation, MANIGLIA);
						
						//imposta l'altezza della maniglia
						imageProperties.heightManiglia = getADVField(localADVInformation, HEIGHT_TAG, "=", ";");
						
						//imposta la larghezza della maniglia
						imageProperties.widthManiglia = getADVField(localADVInformation, WIDTH_TAG, "=", ";");
						
						//imposta il nome immagine
						imageProperties.imageNameManiglia = getADVField(localADVInformation, IMAGE_NAME_MANIGLIA, "\"", "\"");
						
						//imposta l'url immagine
						imageProperties.imageURLManiglia = getADVField(localADVInformation, IMAGE_URL_MANIGLIA, "\"", "\"");
																		
						//costruisci i dati per il piedone por
						localADVInformation = getBannerInfo(advInformation, PIEDONE_POR);
						
						//imposta l'altezza del piedone por
						imageProperties.heightPiedonePor = getADVField(localADVInformation, HEIGHT_TAG, "=", ";");
						
						//imposta la larghezza del piedone por
						imageProperties.widthPiedonePor = getADVField(localADVInformation, WIDTH_TAG, "=", ";");
						
						//imposta il nome immagine del piedone por
						imageProperties.imageNamePiedonePor = getADVField(localADVInformation, IMAGE_NAME_PIEDONE_POR, "\"", "\"");
						
						//imposta l'url immagine del piedone por
						imageProperties.imageURLPiedonePor = getADVField(localADVInformation, IMAGE_URL_PIEDONE_POR, "\"", "\"");
						
						//imposta il link del cliente del piedone por
						imageProperties.imageLinkPiedonePor = getADVField(localADVInformation, IMAGE_LINK, "\"", "\"");
																								
						//costruisci i dati per il piedone lan
						localADVInformation = getBannerInfo(advInformation, PIEDONE_LAN);
						
						//imposta l'altezza del piedone lan
						imageProperties.heightPiedoneLan = getADVField(localADVInformation, HEIGHT_TAG_PIEDONE_LAN, "=", ";");
						
						//imposta la larghezza del piedone lan
						imageProperties.widthPiedoneLan = getADVField(localADVInformation, WIDTH_TAG_PIEDONE_LAN, "=", ";");
						
						//imposta il nome immagine del piedone lan
						imageProperties.imageNamePiedoneLan = getADVField(localADVInformation, IMAGE_NAME_PIEDONE_LAN, "\"", "\"");
						
						//imposta l'url immagine del piedone lan
						imageProperties.imageURLPiedoneLan = getADVField(localADVInformation, IMAGE_URL_PIEDONE_LAN, "\"", "\"");
						
						//imposta il link del cliente del piedone lan
						imageProperties.imageLinkPiedoneLan = getADVField(localADVInformation, IMAGE_LINK_PIEDONE_LAN, "\"", "\"");
						
						//recupera l'apertura automatica
						imageProperties.aperturaAutomatica = getADVField(advInformation, APERTURA_AUTOMATICA, "=", ";");
					} else {										
						//imposta l'altezza
						imageProperties.height = getADVField(advInformation, HEIGHT_TAG, "=", ";");
						
						//imposta la larghezza
						imageProperties.width = getADVField(advInformation, WIDTH_TAG, "=", ";");
		
						//imposta l'url immagine del cliente
						imageProperties.imageLink = getADVField(advInformation, IMAGE_LINK, "\"", "\"");
						
						//imposta il nome immagine
						imageProperties.imageName = getADVField(advInformation, IMAGE_NAME, "\"", "\"");
						
						//imposta l'url immagine
						imageProperties.imageURL = getADVField(advInformation, IMAGE_URL, "\"", "\"");	
					}
					
					//imposta se cliccabile
					imageProperties.cliccable = getADVField(advInformation, CLICCABLE, "=", ";");
					
					//imposta l'animation time
					imageProperties.animationTime= getADVField(advInformation, ANIMATION_TIME, "=", ";");
					
					//imposta la data di fine di validità
					imageProperties.expiredDate = getADVField(advInformation, END_DATE, "\"", "\"");	
				}
			}
		} catch (Throwable tr) {
			LogHandler.log("ADVLoader.parse", 16, tr);
		}
	}
	
	/**
	 * verifica la validita' della pubblicita' rispetto alla data di fine visualizzazione
	 * @param ADVConnectionProperties
	 * @param expiredDateString
	 * @return true se la pubblicita' è valida, false altrimenti
	 */
	private boolean isADVValid(ConnectionProperties ADVConnectionProperties, String expiredDateString) {								
		// Online the ad is always valid. Offline it needs an EndDate in yyyy-MM-dd form and
		// expires at the start of that day in the default time zone. On the end day itself it is
		// already expired.
		try {
			boolean isValid = true;
			
			//se sono on line la pubblicita' e' valida, altrimenti controlla la data di fine
			Context context = (Context) ADVConnectionProperties.getProperty("context");
			
			//se non sono on line
			if (!NetworkUtilities.isOnline(context)) {
				//controlla se la data di fine e' presente
				if (expiredDateString == null) {
					//senza data di fine non e' valida
					isValid = false;
				} else {
					//crea il formattatore
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

					//assegna la data di fine
					Date expiredDate;
					try {
						// A date that does not match the pattern makes the ad invalid rather than
						// letting it through.
						expiredDate = formatter.parse(expiredDateString);
					} catch (ParseException e) {
						LogHandler.log("ADVLoader.isADVValid", 16, e);
						
						//ritorna non è valida
						return false;
					}

					//ottieni la data corrente
					Date currentDate = new Date();

					//determina se siamo prima della data di scadenza
					if (!currentDate.before(expiredDate)) {
						isValid = false;
					}
				}
			} 
			
			//ritorna il valore
			return isValid;		
		} catch (Throwable tr) {
			LogHandler.log("ADVLoader.isADVValid", 16, tr);
		}
		
		return false;
	}
	
	/**
	 * estrai il valore di un tag
	 * @param ADVInformation
	 * @param TAGName
	 * @param startChar
	 * @param endChar
	 * @return il valore del tag
	 */
	private String getADVField(String ADVInformation, String TAGName, String startChar, String endChar) {
		// Returns the text between the first startChar after the first occurrence of TAGName and
		// the next endChar, trimmed. For example, oas_tailley = 90; with "=" and ";" gives "90". A
		// missing endChar or a null source throws inside the try and yields null.
		String tagValue = null;
		try {
			//inizializza gli indici
			int indexStart= -1;
			int indexEnd = -1;
			
			//trova l'indice iniziale
			indexStart = ADVInformation.indexOf(TAGName);
			
			if (indexStart != -1) {
				tagValue = ADVInformation.substring(TAGName.length() + indexStart, ADVInformation.length());
				
				//trova l'indice iniziale del tag value
				indexStart = tagValue.indexOf(startChar);
				tagValue = tagValue.substring(indexStart + 1, tagValue.length());
									
				//trova l'indice finale del tag value
				indexEnd = tagValue.indexOf(endChar);
				tagValue = tagValue.substring(0, indexEnd);
	
	
				//se valido elimina gli spazi negli estremi
				if (tagValue != null) {
					tagValue = tagValue.trim();
				}
			}
		} catch (Throwable tr) {
			LogHandler.log("ADVLoader.getADVField", 16, tr);
			
			tagValue = null;
		}
		
		return tagValue;
	}
}
