package a.MKJoules.VersatilVRT.servicios;

import a.MKJoules.VersatilVRT.BasededatosSQL;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ProcesamientodeSMS extends IntentService {
	String busqueda="busqueda";
	String GPS="GPS";
	/**
	 * Shared read position into the contenido field for every parser below. onHandleIntent sets it
	 * to -1 for each message because desguase pre-increments before each read, so index 0 is the first character
	 * examined. The buscar_*_conpuntero helpers read from the field, not their arguments, and
	 * leave puntero on the first character they did not consume. modo_status rewinds it to 0.
	 */
	int puntero = -1;
	
	String memoria;
	String memoriaaux;
	String historial;
	String historialaux;
	public String contenido;
	public String remitente;
	public String clave;
	public String ID;
	public String[] informacion;
	
	/**
	 * The name passed to super names the worker thread that runs onHandleIntent.
	 */
	public ProcesamientodeSMS() { super("test-service"); }
	
	public void onCreate() { super.onCreate(); }

	/**
	 * If the process is killed with messages pending, Android starts the service again with each
	 * pending intent, so onHandleIntent never gets a null one.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
			super.onStartCommand(intent, flags, startId);
			Log.d("*MKJ*", "Intencion recibida");
			return START_REDELIVER_INTENT;
	} 

	@Override protected void onHandleIntent(Intent intent) {
			remitente = intent.getStringExtra("remitente");
			// Digits only, last ten kept. "+58 (412) 555-1234" becomes "4125551234".
			String remitentefiltrado = verifica_y_arreglar_numero(remitente); //verificar que es 10 digitos filtrando espacios y otros
			
			// The extra must be present because it is upper-cased directly. All parsing compares
			// against 'A' to 'Z' only.
			contenido = intent.getStringExtra("contenido"); 
			/*convertir todo el mensaje a mayusculas*/
			contenido = contenido.toUpperCase();
			puntero = -1;
			
			Log.d("*MKJ*", "\n\nMSJ:&");
			Log.e("*MKJ*", contenido);
			Log.d("*MKJ*", "&\n\n");
			
			/*abrir e iniciar base de datos*/
			BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
			SQLiteDatabase bdmemoria = admin.getWritableDatabase();
			/*buscar en modulos si el telefono existe*/
			Cursor fila = bdmemoria.rawQuery("select IDmod,telefono,descripcion,clave from modulos", null);
			// Stored numbers are normalized the same way, so formatting differences do not matter.
			// The first match wins.
			while(fila.moveToNext()){/*si se encuentra*/	
				String telefonorecordadoSQL = verifica_y_arreglar_numero(fila.getString(1));
				if(remitentefiltrado.equals(telefonorecordadoSQL)){
					Log.e("*MKJ*","BINGOOOOO");
					Log.d("*MKJ*"," remitente cortado="+remitentefiltrado+" remitente SQL="+telefonorecordadoSQL);
					
					ID=fila.getString(0);
					clave=fila.getString(3);
					
					// Per-module table names are built from IDmod, for example "memoria3" and
					// "memoria3aux".
					memoria="memoria"+ID;
					memoriaaux="memoria"+ID+"aux";
					
					historial="historial"+ID;
					historialaux="historial"+ID+"aux";
					
					Log.d("*MKJ*","modulo encontrado \f ID "+ID+" remitente "+remitente+" clave xxxx");
					// Closed before desguase because every handler opens its own helper.
					fila.close();
					bdmemoria.close();
					admin.close();
					/*buscar un comando*/
					desguase(ID,clave,contenido);
					break;
				}
			}
			fila.close();
			bdmemoria.close();
			
			// GPS reports are checked for every message, whether or not the sender matched a
			// module.
			chequear_gps(remitente, contenido);
			
			Log.d("*MKJ*","Intension finalizada");
			
	} 
	
	private void chequear_gps(String remitente, String contenido) {
		Log.d("*MKJ*","chequear_gps");
		/*dividir cadena*/
		//REPORTE VRT 123456:0.00f/0kms B13131313/01-01-01 http://www.google.com/
		String fecha = null;
		String IMEI=null;
		String url = null;
		String version = null;
		// Fields are cut at fixed offsets around the first ':' and the first '/' after it. The
		// IMEI starts after the 12-character prefix "REPORTE VRT ". A report without these marks
		// or too short for them is no report and is passed over.
		if(contenido.startsWith("REPORTE VRT")){
			int inicioP=contenido.indexOf("REPORTE VRT ");
			int finP=contenido.indexOf(":");
			try{
				IMEI=contenido.substring(12, finP).trim();
				inicioP=finP+2;
				finP=contenido.indexOf("/", inicioP)-2;
				version=contenido.substring(inicioP, finP).trim();
				inicioP=finP;
				finP=inicioP+8;
				fecha=contenido.substring(inicioP, finP).trim();
				inicioP=finP+1;
				url=contenido.substring(inicioP).trim();
			}catch(StringIndexOutOfBoundsException e) { Log.e("*MKJ*","reporte VRT incompleto"); return; }
			Log.d("*MKJ*","IMEI: "+ IMEI);
			Log.d("*MKJ*","Versi\u00f3n: "+ version);
			Log.d("*MKJ*","Fecha: "+ fecha);
			Log.d("*MKJ*","URL: "+ url);
			
			// A record is stored only with a 6-character IMEI, an 8-character date and a non-empty
			// URL.
			if(IMEI.length()==6 && fecha.length()==8 && url.length()!=0){
				try{
					
					BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
					SQLiteDatabase bd = admin.getWritableDatabase();
					ContentValues registro = new ContentValues();
					// GPS holds the table name.
					Cursor fila = bd.rawQuery("select * from "+GPS+" where IMEI=? and Telefono=?", new String[]{IMEI, remitente});
					
					if(fila.moveToNext()==false){
						Log.d("*MKJ*","ese evento en el GPS ya existe");
						
						// Los nuevos valores
						registro.put("Fecha",fecha);
						registro.put("Telefono",remitente);
						registro.put("IMEI",IMEI);
						registro.put("url",url);
						registro.put("version",version);
						bd.insert(GPS, null,registro);
					}
					else{
						registro.put("Fecha",fecha);
						registro.put("Telefono",remitente);
						registro.put("IMEI",IMEI);
						registro.put("url",url);
						registro.put("version",version);
						
						bd.insert(GPS, null,registro);
					}
					
					admin.close();
					bd.close();
					fila.close();
					
				}catch(Exception e) { Log.e("*MKJ*","ERROR enviar_GPS_SQL"); Log.e("*MKJ*","e:"+e); e.printStackTrace(); }
				
			}
		}
	}
	
	public void desguase(String ID, String clave, String contenido) {
		boolean buscandocomando = false;
		boolean comandoencontrado = false;
		String comando="";
		char contenidochar;
		
		while(puntero<contenido.length()-1){
			
			// Letters and spaces pile up in comando. A word is tested against the command names
			// only when a character that is neither a letter nor a space arrives, for example a
			// digit, ':' or a newline. A keyword at the very end of the message with nothing after
			// it is never dispatched.
			contenidochar=contenido.charAt( ++puntero );
			
			/*si encuantra una letra o un espacio acumula lo encontrado hasta encontrar un simbolo o algo que no sea una letra*/
			if((contenidochar>='A' && contenidochar<='Z') || contenidochar==' '){
				/*antes borrar el comando anterior si no fue encontrado como comando*/
				if(comandoencontrado == true){ 
					comando=""; 
					comandoencontrado=false; 
				}
				buscandocomando=true;
				comando+=contenidochar;
			}
				
			/* si lo que encuentra es un simbolo en vez de algo o un espacio comprueba si lo ubicado coinside con un comando*/
			if((buscandocomando==true || comandoencontrado==true) && (contenidochar<'A' || contenidochar>'Z') && contenidochar!=' '){
				Log.d("*MKJ*","Comand:"+comando);
				
				// startsWith lets the trailing space or a following word stay in comando. With
				// "GRABAR\n4125551234" comando is "GRABAR" when the newline arrives. The inner
				// loop then skips the newline, reads the ten digits and stores them with command
				// GRABAR.
				if(comando.startsWith("GRABAR")){
					Log.d("*MKJ*","entro en grabar");
					buscandocomando=false;
					comandoencontrado=true;
					
					// This loop runs puntero to the end of the message, so nothing after GRABAR is
					// ever looked at as another command. Each digit run is handed to the number
					// path and each letter run to the control path. Handlers leave puntero on the
					// character after what they consumed, and the puntero++ below steps over it.
					while(puntero<contenido.length()){
						contenidochar=contenido.charAt(puntero);
						
						if(contenidochar>='0' && contenidochar<='9'){
							Log.d("*MKJ*","encontro un numero");
							comando="GRABAR";
							modo_grabar_y_borrrar(contenido,comando);
						}
						if(contenidochar>='A' && contenidochar<='Z'){
							Log.d("*MKJ*","encontro una letra");
							comando="GRABAR CONTROL";
							modo_grabar_CONTROLES(contenido,comando);
						}
						puntero++;
					}
				}
				if(comando.startsWith("BORRAR")){
					Log.d("*MKJ*","entro en borrar");
					comandoencontrado=true;
					buscandocomando=false;
					
					while(puntero<contenido.length()){
						
						contenidochar=contenido.charAt(puntero);
						
						if(contenidochar>='0' && contenidochar<='9'){
							Log.d("*MKJ*","encontro un numero");
							comando="BORRAR";
							modo_grabar_y_borrrar(contenido,comando);
						}
						if(contenidochar>='A' && contenidochar<='Z'){
							Log.d("*MKJ*","encontro una letra");
							comando="BORRAR CONTROL";
							modo_borrar_CONTROLES(contenido,comando);
						}
						puntero++;
					}
				}
				
				// Each matched branch rewrites comando to a canonical name that starts with none
				// of the other keywords, so only one branch fires per word.
				if(comando.startsWith("HISTORIAL")){
					comando="HISTORIAL";
					comandoencontrado=true;
					buscandocomando=false;
					modo_historial(contenido);
				}
				if(comando.startsWith("BUSCAR")){
					Log.d("*MKJ*","ENCONTRO COMANDO BUSCAR");
					comando="BUSCAR";
					comandoencontrado=true;
					buscandocomando=false;
					modo_buscar(contenido);
				}
				if(comando.startsWith("MEMORIA")){
					Log.d("*MKJ*","ENCONTRO COMANDO MEMORIA");
					Log.d("*MKJ*","\n.");
					comando="MEMORIA";
					comandoencontrado=true;
					buscandocomando=false;
					modo_memoria(contenido);
				}
				if(comando.startsWith("CLAVE")){
					Log.d("*MKJ*","ENCONTRO COMANDO CAMBIO DE CLAVE");
					comando="CAMBIODECLAVE";
					comandoencontrado=true;
					buscandocomando=false;
					modo_cambio_clave();
				}
				if(comando.startsWith("TIEMPO")){
					Log.d("*MKJ*","ENCONTRO COMANDO CAMBIO DEL TIEMPO");
					comando="TIEMPO";
					comandoencontrado=true;
					buscandocomando=false;
					modo_tiempo_activacion();
				}
				// modo_status rewinds puntero to 0 and rescans the whole message from the start.
				if(comando.startsWith("RED")){
					Log.d("*MKJ*","Encontrol RED, el inicio del status");
					comando="Status";
					comandoencontrado=true;
					buscandocomando=false;
					modo_status(contenido);
				}
				
				/*si no coinside con nada el comando se ignora*/
				if(comandoencontrado==false){
					// Unknown words are dropped, and scanning continues with the next word.
					Log.d("*MKJ*","ERROR encontrando COMANDO:"+comando);
					comando="";
				}
			}
		}
		
		// comando keeps the canonical name of the last handled keyword. A later word resets it, so
		// the history follow-up runs only when HISTORIAL was the last command handled.
		if(comando.equals("HISTORIAL")){
			revisar_si_seguir_solicitando_historial();
		}
		
		Log.d("*MKJ*","fin de la intension");
		Log.d("*MKJ*","/////////////////////////////////////////////////////////////");
	}
	
	/**
	 * Reads A to Z from puntero and stops on the first other character. It returns "" if puntero
	 * is already on one.
	 */
	public String buscar_letras_conpuntero(){
		char contenidochar;
		String palabra = "";
		while(puntero<contenido.length()){
			
			contenidochar=contenido.charAt(puntero);
			
			if(contenidochar>='A' && contenidochar<='Z'){
				palabra+=contenidochar;
			}
			else break;
			
			
			puntero++;
		}
		return palabra;
	}
	
	/**
	 * Reads 0 to 9 from puntero and leaves puntero on the first non-digit or at the end.
	 */
	public String buscar_numero_conpuntero(){
		char contenidochar;
		String numero = "";
		Log.d("*MKJ*","buscar_numero_conpuntero");
		while(puntero<contenido.length()){
			
			contenidochar=contenido.charAt(puntero);
			Log.d("*MKJ*","contenidochar:"+contenidochar);
			if(contenidochar>='0' && contenidochar<='9'){
				numero+=contenidochar;
			}
			else{
				Log.d("*MKJ*","contenidochar:"+contenidochar);
				break;
			}
			puntero++;
		}
		return numero;
	}
	
	/**
	 * The raw message, a timestamp and esperandostatus=2 are saved on the sender's module row
	 * before any parsing. The parsed fields that follow are only logged.
	 */
	private void modo_status(String Contenido) {
		Log.d("*MKJ*","modo_status");
		Log.d("*MKJ*","Contenido="+Contenido);
		char charaux;
		String Stringaux="";
		
		String tipo_de_red  = null;
		String calidad_de_red   = null;
		
		String M_usadas  = null;
		String M_libres   = null;
		String Version   = null;
		puntero=0;
		
		/*crear o abrir base de datos*/
		BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
		SQLiteDatabase bd = admin.getWritableDatabase();
		ContentValues registro = new ContentValues();
		
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
		String formattedDate = df.format(c.getTime());
		
		// The timestamp uses a 12-hour clock with an AM/PM marker.
		registro.put("esperandostatus",2);
		registro.put("smsstatus",Contenido);
		registro.put("fechalaststatus",formattedDate);
		
		Log.d("*MKJ*","bd.update"); Log.d("*MKJ*","telefono:"+remitente); Log.d("*MKJ*","registro:"+registro);
		bd.update("modulos",registro,"IDmod=?",new String[]{ID});
		admin.close();
		bd.close();
		
		Stringaux=Stringaux.trim();
		/*quitar saltos de linea y espacios*/
		Contenido=Contenido.replaceAll("\n","");
		Contenido=Contenido.replaceAll("\r","");
		Contenido=Contenido.replaceAll(" ","");
		Log.e("*MKJ*","Contenido:"+Contenido);
		
		Log.d("*MKJ*","while");
		puntero=0;
		//encontrar status y status de inicio de red
		while(puntero<contenido.length()){
			charaux=contenido.charAt(puntero);
			Stringaux+=charaux;
			puntero++;
			Log.d("*MKJ*","Stringaux:"+Stringaux);
			
			/*El apartado de red se considera especial, si se encontro dejar de buscar las caracteristicas especiales*/
			/*para luego procesar tipo de red y despues la calidad de red*/
			if(Stringaux.startsWith("RED")){
				// Stringaux gathers from index 0, so this branch runs only when the text begins
				// with RED. Otherwise the loop just walks to the end.
				Log.d("*MKJ*","contenido empieza con red");
				Stringaux="";
				/*buscar tipo de red*/
				while(puntero<contenido.length()){
					charaux=contenido.charAt(puntero);
					Stringaux+=charaux;
					Stringaux=Stringaux.trim();
					puntero++;
					// The starred forms are told apart because a leading '*' stops the plain "3G:"
					// prefix from matching.
					if(Stringaux.startsWith("3G:")){ tipo_de_red="3G";break; }
					if(Stringaux.startsWith("*3G:")){ tipo_de_red="SOLO 3G";break; }
					
					if(Stringaux.startsWith("4G:")){ tipo_de_red="4G";break; }
					if(Stringaux.startsWith("*4G:")){ tipo_de_red="SOLO 4G";break; }
					
					if(Stringaux.startsWith("GSM:")){ tipo_de_red="2G";break; }
					if(Stringaux.startsWith("*GSM:")){ tipo_de_red="SOLO GSM";break; }
				}
				Log.d("*MKJ*","tipo_de_red:"+tipo_de_red);
				
				Stringaux="";
				/*buscar calidad de red*/
				while(puntero<contenido.length()){
					charaux=contenido.charAt(puntero);
					Stringaux+=charaux;
					Stringaux=Stringaux.trim();
					puntero++;
					if(Stringaux.startsWith("BAJA")){ calidad_de_red="BAJA";break; }
					if(Stringaux.startsWith("REGULAR")){ calidad_de_red="REGULAR";break; }
					if(Stringaux.startsWith("BUENA")){ calidad_de_red="BUENA";break; }
				}
				Log.d("*MKJ*","calidad_de_red:"+calidad_de_red);
				
				Stringaux="";
				/*buscar caracteristicas */
				while(puntero<contenido.length()){
					charaux=contenido.charAt(puntero);
					Stringaux+=charaux;
					Stringaux=Stringaux.trim();
					puntero++;
					// One character after the colon is skipped before the digits are read.
					if(Stringaux.startsWith("M.USADAS:")){ puntero++; M_usadas=buscar_numero_conpuntero();break; }
					if(Stringaux.startsWith("M.LIBRES:")){ puntero++; M_libres=buscar_numero_conpuntero();break; }
				}
				Log.d("*MKJ*","M_usadas:"+M_usadas);
				Log.d("*MKJ*","M_libres:"+M_libres);
				
				/*si no encontro M_libres, seguir buscando*/
				if(M_libres == null || M_libres.length() <= 0){
					Stringaux="";
					/*buscar caracteristicas */
					while(puntero<contenido.length()){
						charaux=contenido.charAt(puntero);
						Stringaux+=charaux;
						Stringaux=Stringaux.trim();
						puntero++;
						if(Stringaux.startsWith("M.LIBRES:")){ puntero++; M_libres=buscar_numero_conpuntero();break; }
					}
				}
				Log.d("*MKJ*","M_usadas:"+M_usadas);
				Log.d("*MKJ*","M_libres:"+M_libres);
				
				// Used memory is derived from a total of 1000. For example, 250 free gives 750
				// used.
				if((M_usadas == null || M_usadas.length() <= 0) && M_libres != null){
					int M_libres_int = Integer.parseInt(M_libres);
					int M_usadas_int = 1000;
					M_usadas_int = M_usadas_int - M_libres_int;
					M_usadas = String.valueOf(M_usadas_int);
				}
				
				Log.d("*MKJ*","M_usadas:"+M_usadas);
				Stringaux="";
				/*despues de encontratr memoria,buscar caracteristicas */
				while(puntero<contenido.length()){
					charaux=contenido.charAt(puntero);
					Stringaux+=charaux;
					Stringaux=Stringaux.trim();
					puntero++;
				}
				// Everything left after the memory fields becomes the version text, trimmed at the
				// ends only.
				Version=Stringaux;
				Log.i("*MKJ*", "Version:"+Version);
				
				Log.i("*MKJ*", "Informacion del status separada\n"+
						"tipo_de_red:"+tipo_de_red+"\n"+
						"calidad_de_red:"+calidad_de_red+"\n"+
						"M_usadas:"+M_usadas+"\n"+
						"M_libres:"+M_libres+"\n"+
						"Version:"+Version
					);
			}
			
		}
	}
	
	/**
	 * puntero is on the first digit that triggered dispatch, so "CLAVE 4321" stores "4321".
	 */
	private void modo_cambio_clave() {
		String numero=buscar_numero_conpuntero();
		Log.d("*MKJ*","numero xxxx");
	
		if(numero.length()!=0 ){
			/*crear o abrir base de datos*/
			BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
			SQLiteDatabase bd = admin.getWritableDatabase();
			
			ContentValues registro = new ContentValues();
			registro.put("clave",numero);
			bd.update("modulos",registro,"IDmod=?",new String[]{ID});
			
			admin.close();
			bd.close();
			Log.d("*MKJ*","SE CAMBIO LA CLAVE A xxxx");
		}
	}
	
	private void modo_tiempo_activacion() {
		String numero=buscar_numero_conpuntero();
		Log.d("*MKJ*","SE CAMBIO EL TIEMPO A "+numero);
		if(numero.length()!=0 ){
			/*crear o abrir base de datos*/
			BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
			SQLiteDatabase bd = admin.getWritableDatabase();
			
			ContentValues registro = new ContentValues();
			registro.put("tiempo",numero);
			bd.update("modulos",registro,"IDmod=?",new String[]{ID});
			
			admin.close();
			bd.close();
			Log.d("*MKJ*","SE CAMBIO EL TIEMPO A "+numero);
		}
	}
	
	//MODO GRABAR Y BORRAR
	public void modo_grabar_y_borrrar(String contenido,String comando){
		/*agregar a telefonos en modo borrar y grabar*/
		String numero=buscar_numero_conpuntero();
		// Fewer than ten digits are ignored. Longer runs are cut to the last ten when stored.
		if(numero.length()>=10){
			enviar_telefonos_al_SQLmemorias(remitente, ID, clave, comando, numero, "");
		}
		return;
	}
	
	//MODO CONTROLES - GRABAR
	//Observaciones el control remoto solo posee posicion de memoria en el sms
	private void modo_grabar_CONTROLES(String contenido,String comando) {
		Log.d("*MKJ*","modo_grabar_CONTROLES");	
		char contenidochar; 
		String posicion="";
		String palabracontrol=buscar_letras_conpuntero();	
		//buscar si tiene CONTROL REMOTO
		Log.d("*MKJ*","palabracontrol:"+palabracontrol);	
		// Both spellings are accepted as the control keyword.
		if(palabracontrol.equals("CONTROL")||palabracontrol.equals("CONTRO")){
			//saber si se guardo en una version vieja(con posicion) o en la nueva(MEM:#)
			contenidochar=contenido.charAt( ++puntero );
			
			//si despues de CONTROL encuentra un numero es posicion y es version vieja
			if(contenidochar>='0' && contenidochar<='9'){
				// An older reply format puts the position right after CONTROL. The newer one uses
				// "MEM:" with a number.
				Log.d("*MKJ*","version vieja");
				posicion=buscar_numero_conpuntero();
				Log.d("*MKJ*","posicion:"+posicion);
				
				//una vez encontrado el numero,separar posicion
				if(!posicion.equals("")){
					Log.d("*MKJ*","modo GRABAR controles "+comando+" "+posicion);
					enviar_control_al_SQLmemorias(remitente,ID, clave, comando, posicion,"");
				}
				else{
					String palabra=buscar_letras_conpuntero();
					if(palabra.equals("ERROR")){
						Log.d("*MKJ*","UN CONTROL CON ERROR "+comando+" "+posicion);
						/*si el control se borro agregarlo como ERROR CONTROL o actualizar el error si ya estaba en memoria*/
						enviar_control_al_SQLmemorias(remitente,ID, clave, "ERROR CONTROL", posicion,"");
					}
				}
			}
			else {
				Log.d("*MKJ*","version nueva");
				//si es version nueva buscar MEM:# *puede que encuentre algo que no sea MEM:#
				String palabra=buscar_palabra_MEM(contenido);
				Log.d("*MKJ*","palabra:"+palabra);
				
				// After the match, puntero sits on the break character that follows "MEM:". That
				// character is skipped before the digits are read, so "MEM: 5" yields position
				// "5".
				if(palabra.equals("MEM:")){ 
					puntero++;
					posicion=buscar_numero_conpuntero();
					Log.d("*MKJ*","posicion:"+posicion);
					
					//una vez encontrado el numero,separar posicion
					if(!posicion.equals("")){
						Log.d("*MKJ*","modo GRABAR controles "+comando+" "+posicion);
						enviar_control_al_SQLmemorias(remitente,ID, clave, comando, posicion,"");
					}
					else{
						String palabra2=buscar_letras_conpuntero();
						if(palabra2.equals("ERROR")){
							Log.d("*MKJ*","UN CONTROL CON ERROR "+comando+" "+posicion);
						}
						/*si el control se borro agregarlo como ERROR CONTROL o actualizar el error si ya estaba en memoria*/
						enviar_control_al_SQLmemorias(remitente,ID, clave, "ERROR CONTROL", posicion,"");
					}
				}
				else if(palabra.equals("ERROR")){
					Log.d("*MKJ*","UN CONTROL CON ERROR "+comando+" "+posicion);
					/*si el control se borro agregarlo como ERROR CONTROL o actualizar el error si ya estaba en memoria*/
					enviar_control_al_SQLmemorias(remitente,ID, clave, "ERROR CONTROL", posicion,"");
				}
			}
			
		}
		else{
			Log.d("*MKJ*","no encontro ni CONTROL ni CONTRO");
		}
		return;
	}
	
	//MODO CONTROLES - BORRAR
	//Observaciones el control remoto solo posee posicion de memoria en el sms
	private void modo_borrar_CONTROLES(String contenido,String comando) {
		Log.d("*MKJ*","modo_borrar_CONTROLES(*,"+comando+")");		
		//revisar si tiene CONTROL REMOTO
		String palabracontrol=buscar_letras_conpuntero();
		Log.d("*MKJ*","palabracontrol:"+palabracontrol);
		
		// Steps over one separator after CONTROL before reading the position.
		if(palabracontrol.equals("CONTROL")||palabracontrol.equals("CONTRO")){
			//buscar numero=posicion ejemplo control remoto 000 ->posicion 000,serial es un 0.0.0.0.0.000
			puntero++;
			// An empty position means the module reported an error for the control. The pending
			// entry is then resolved as ERROR CONTROL.
			String numero=buscar_numero_conpuntero();
		
			if( !numero.isEmpty()){
				Log.d("*MKJ*","modo BORRAR controles "+comando+" "+numero);
				enviar_control_al_SQLmemorias(remitente, ID, clave, comando, numero,"");
			}
			else{
			
				//buscar palabra ERROR
				buscar_palabra_ERROR(contenido);
				Log.d("*MKJ*"," if ( !numero.isEmpty()) falso");
				Log.d("*MKJ*","numero:"+numero);
				
				/*si el control se borro agregarlo como ERROR CONTROL o actualizar el error si ya estaba en memoria*/
				enviar_control_al_SQLmemorias(remitente, ID, clave, "ERROR CONTROL", numero,"");
			}
		}
		return;
	}
	
	//MODO MODO HISTORIAL
	public void modo_historial(String contenido){
		char contenidochar;
		String posicion = "";
		
		// The event needs a date to be stored. Without five digit groups, nothing is written.
		String fecha=obtener_fecha_y_hora_conpuntero();
		/*correr puntero para evitar los numeros de la fecha*/
		puntero++;
		
		/*para almacenar la informacion del evento en el SQL se necesita una fecha*/
		if(fecha.equals("")==false){	
			Log.d("*MKJ*","fecha:"+fecha);
			
			/*encontrar el primer campo en donde puede estar el numero ya S=Serial (despues P=posicion o tlf) */
			contenidochar=contenido.charAt(puntero);
			/*si encuentra un numero es un telefono*/
			if(contenidochar>='0' && contenidochar<='9'){
				// A digit right after the date means the event names a phone. A letter means a
				// control with a position.
				String tlf=buscar_numero_conpuntero();
				
				/*ya encontrado el telefono buscaremos la descripcion necesaria en memoria*/
				String descripcion;
				BasededatosSQL admin = new BasededatosSQL(this,null,null,1);
				SQLiteDatabase bdmemoria = admin.getWritableDatabase();
				// Descriptions come from the module's memoria table. A miss falls back to "tlf NO
				// agregado <tlf>".
				Cursor fila = bdmemoria.rawQuery("select * from "+memoria+" where numero='"+tlf+"'", null);
				
				if(fila.moveToFirst()==true){
					int indice = fila.getColumnIndex("titulo");
					descripcion=fila.getString(indice);
					Log.d("*MKJ*","Descripcion:"+descripcion);
				}
				else{
					Log.d("*MKJ*","NO ENCONTRO descripcion para tlf:"+tlf);
					descripcion="tlf NO agregado "+tlf;
				}
				
				admin.close();
				bdmemoria.close();
				fila.close();
				
				enviar_fecha_al_SQLhistorial(ID, fecha, posicion, tlf, descripcion);
			}
			
			/*si encuentra una letra es un control con su posicion*/
			if(contenidochar>='A' && contenidochar<='Z'){
				// Skips the label word and one separator, then reads the position digits.
				buscar_letras_conpuntero();
				puntero++;
				String posicion2=buscar_numero_conpuntero();
			
				/*ya encontrada la posicion buscaremos la descripcion necesaria en memoria*/
				String descripcion;
				String numero;
				BasededatosSQL admin = new BasededatosSQL(this,null,null,1);
				SQLiteDatabase bdmemoria = admin.getWritableDatabase();
				Cursor fila = bdmemoria.rawQuery("select * from "+memoria+" where Ncontrol='"+posicion2+"'", null);
					
				if(fila.moveToFirst()==true){
					int indice = fila.getColumnIndex("titulo");
					descripcion=fila.getString(indice);
					indice = fila.getColumnIndex("numero");
					numero=fila.getString(indice);
				}
				else{
					Log.d("*MKJ*","NO ENCONTRO descripcion para Ncontrol:"+posicion2);
					descripcion="control NO agregado pos:"+posicion2;
					// Unknown controls get the same placeholder numero used for controls without a
					// serial, for example "0.0.0.0.0.12".
					numero="0.0.0.0.0"+"."+posicion2;
				}
				
				admin.close();
				bdmemoria.close();
				fila.close();
				
				enviar_fecha_al_SQLhistorial(ID, fecha, posicion2, numero, descripcion);
			}
			
		} else{
			Toast.makeText(this, "No se encontraron coincidencias", Toast.LENGTH_SHORT).show();
		}
		return;
	}
	
	public void modo_memoria(String contenido){
		// Each pass reads one token (digit run or letter run) and then looks for "MEM:". With
		// "MEMORIA 4125551234 MEM: 3", the number is stored as GRABAR with position "3".
		char contenidochar;
		String usuario = "";
		String posicion = null;
		String ultimapos="";
		String Serial_control="";
		
		//buscar letras y letra mas mas numero consecutiv
		while(puntero<contenido.length()){
			contenidochar=contenido.charAt(puntero);
			
			usuario=buscar_usuario(contenido, puntero);//porque existe CONTROL (yo quiero buscar control 3) y CONTROL (un numero de 13 digitos,el serial)
			usuario=usuario.trim();
			Serial_control="";
			
			Log.d("*MKJ*",".\n");
			Log.d("*MKJ*","usuario:%"+usuario+"%");
			/*si encontro usuario*/
			if(usuario.length()!=0){
				
				/*buscar un serial tambien*/
				if(usuario.equals("CONTROL")){
					// puntero is on the separator after CONTROL, so +1 is the next real character.
					// A digit there means a serial follows.
					contenidochar=contenido.charAt(puntero+1);
					if((contenidochar>='0' && contenidochar<='9')){
						//necesito correr la usuario para que no agarre el mismo numero como serial
						puntero++;
						Serial_control=buscar_serial_de_control_remoto_con_puntero();
						Log.e("*MKJ*", "SERIAL CONTROL:"+Serial_control);
						comprobar_serial_del_control();
					}
					else Log.d("*MKJ*","El control remoto solo tiene posicion");
				}
				
				/*buscar posicion en el smj*/
				String palabra=buscar_palabra_MEM(contenido);
				/*si hay MEM:#,agregar telefono,lo cual represente una alta modificacion*/
				if((palabra).equals("MEM:")==true){
					puntero++;
					
					//,por ejemplo el serial del control puede ser 281473900400504 , al separarlo se lee:
					//usuario 281.473.900.400.504
					//ojo lo mismo aplica para BUSCAR
					
					/*buscar posicion en el smj*/
					posicion=buscar_numero_conpuntero();
					
					/*si hay un realno de MEM:#numero , agregar telefono,lo cual represente una alta modificacion*/
					if(!posicion.equals("")){
						Log.d("*MKJ*","usuario:"+usuario+" posicion:"+posicion);
						if(usuario.equals("CONTROL")){
							usuario=usuario+" "+posicion;
							Log.d("*MKJ*","*usuario:"+usuario);
							enviar_control_al_SQLmemorias(remitente, ID, clave, "MEMORIA CONTROL", posicion, Serial_control);
						}
						else enviar_telefonos_al_SQLmemorias(remitente, ID, clave, "GRABAR", usuario, posicion);
						
						// Tracks the last position actually saved from this message, for the
						// paging step below.
						ultimapos=posicion;
						usuario="";
						posicion="";
					}
				}
				
				// "MEM:----" marks a user the module does not have. Nothing is stored for it.
				if((palabra).equals("MEM:----")==true){
					Log.d("*MKJ*","Usuario no registrado en el modulo");
					Toast.makeText(this, "Usuario:"+usuario+"posicion:"+posicion,Toast.LENGTH_SHORT).show();
				}
			}
			
			puntero++;
		}
		
		/* solicitar siguiente memoria */
		int solicitarmem=0;
		// Memory paging uses the module row with seleccion='true', not the sender's row. If the
		// last saved position is 15 and ultimaposmem is 10, "MEMORIA 16" is sent and 16 is stored.
		int ultimaposmem=0;
		try{
			 /*crear o abrir base de datos*/
			 BasededatosSQL ad = new BasededatosSQL(this, null, null, 1);
			 SQLiteDatabase bd = ad.getWritableDatabase();
			 ContentValues registro = new ContentValues();
			 
			 /*buscar en modulos si ya existe*/
			 Cursor fila = bd.rawQuery("select * from modulos where seleccion='true'", null);	
			 
			 if(fila.moveToFirst()==true){	
				 int indice=fila.getColumnIndex("solicitarmem");
				 solicitarmem=fila.getInt(indice);
				 indice=fila.getColumnIndex("ultimaposmem");
				 ultimaposmem=fila.getInt(indice);
			 } 
			 if(!ultimapos.equals("")){
				 int ultimaposaux=Integer.parseInt(ultimapos);
				 Log.e("*MKJ*","solicitarmem:"+solicitarmem+" ultimaposmem:"+ultimaposmem);
				 Log.e("*MKJ*","ultimapos:"+ultimapos);
				 Log.e("*MKJ*","ultimaposaux:"+ultimaposaux);
				 // The request continues only when it was asked for (solicitarmem is 1) and the
				 // answer did not go backwards.
				 if( solicitarmem==1 && ultimaposaux>=ultimaposmem){
					 Log.d("*MKJ*","Se solicito memoria y la posicion respondida es valida");
					 enviarSMJ(remitente, clave, "MEMORIA "+(String.valueOf(Integer.parseInt(ultimapos)+1)));
					 registro.clear();
					 registro.put("ultimaposmem",Integer.parseInt(ultimapos)+1);
					 bd.update("modulos",registro,"seleccion='true'",null);
				 } else Log.e("*MKJ*","NO se solicito memoria o la posicion respondida NO es valida");
			 }
			 else{
				 // A reply with no saved position resets both counters to 0, which ends paging.
				 registro.put("solicitarmem",0);
				 registro.put("ultimaposmem",0);
				 bd.update("modulos",registro,"seleccion='true'",null);
			 }
			 ad.close();
			 bd.close();
		 }catch(Exception e){
			 Log.d("*MKJ*","la tabla de modulo tiene un error");
		 }
		
		
		Log.d("*MKJ*","Saliendo de modo memoria");
		return;
	}
	
	private boolean comprobar_serial_del_control() {
		boolean control_OK=false;
		
		
		return control_OK;
	}

	/**
	 * Reads up to six dot-separated groups, each 0 to 255, from puntero. For example
	 * "10.20.30.40.50.60" comes back unchanged. A group out of range, or fewer than six groups,
	 * gives an empty string.
	 */
	private String buscar_serial_de_control_remoto_con_puntero() {
		Log.d("*MKJ*","\n\nbuscar_serial_de_control_remoto_con_puntero()");
		char contenidochar;
		String usuario=""; //,por ejemplo el serial del control puede ser 281473900400504 , al separarlo se lee:
												// usuario 281.473.900.400.504
		//ojo lo mismo aplica para BUSCAR
		int countsextetos=0;
		while((puntero)<contenido.length()){
			
			String numeronets=buscar_numero_conpuntero();
			// An empty group, or one too long for an int, is out of range.
			int numero_int=numeronets.length()!=0 && numeronets.length()<10 ? Integer.parseInt(numeronets) : -1;
			//si el numero es valido,es un octeto
			if(numeronets.length()!=0 && numero_int>=0 && numero_int<=255){
				usuario+=numeronets;
				countsextetos++;
				
				//si ya es el ultimo octeto enviar el control terminado
				if(countsextetos>5){
					Log.d("*MKJ*","return usuario:"+usuario);
					return usuario;
				}
				
				/*comprobar si hay puntos y movierse hacia el siguinte octeto*/
				contenidochar=contenido.charAt(puntero);
				// Any character at or above '.' in code order, such as a dot, a slash or a letter,
				// ends a group and is written as '.'. A space or other lower character ends the
				// serial.
				if(contenidochar>='.'){
					usuario+=".";
					puntero++;
				}
				else{
					break;
				}
			}
			else {
				Log.e("*MKJ*","return usuario null");
				return usuario="";
			}
		}
		Log.e("*MKJ*","return usuario null");
		return usuario="";
	}

	/**
	 * Handles only the first token followed by "MEM:", then stops at the break below.
	 */
	public void modo_buscar(String contenido){
		char contenidochar;
		String usuario = "";
		String posicion = "";
		//buscar letras y letra mas mas numero consecutiv
		while(puntero<contenido.length()){
			
			contenidochar=contenido.charAt(puntero);
			usuario=buscar_usuario(contenido, puntero);
			usuario=usuario.trim();
			Log.i("*MKJ*","usuario:"+usuario);
			
			/*si encontro usuario*/
			if(usuario.length()!=0){
				
				/*buscar posicion en el smj*/
				String palabra=buscar_palabra_MEM(contenido);
				Log.i("*MKJ*","palabra:"+palabra);
				
				/*si hay MEM:#,agregar telefono,lo cual represente una alta modificacion*/
				if((palabra).equals("MEM:")==true){
					puntero++;
					posicion=buscar_numero_conpuntero();
					Log.i("*MKJ*","posicion:"+posicion);
					
					BasededatosSQL db = new BasededatosSQL(this, null, null, 1);
					SQLiteDatabase bdbuscar = db.getWritableDatabase();
					ContentValues registro = new ContentValues();
					/*si el telefono no fue grabado*/
					if(posicion.length()==0){
						// An empty position means the module does not hold this number. It is
						// recorded through the BORRAR path, which leaves it suspended.
						Log.i("*MKJ*","Usuario "+usuario+" no registrado en el modulo *");
						registro.put("numero", usuario);//el numero que no fue posible encontrar
						registro.put("Ncontrol", "0");
						registro.put("estado", "recibido");
						
						enviar_telefonos_al_SQLmemorias(remitente, ID, clave, "BORRAR", usuario, posicion);
					}
					/*si el telefono se encontro se graba en buscar telefono la posicion y~la primera parte del serial*/
					else if(posicion.equals("")==false){
						Log.i("*MKJ*","usuario "+usuario+" posicion:"+posicion);
						//separar usuario y posicion
						registro.put("numero", usuario);
						registro.put("Ncontrol", posicion);
						registro.put("estado", "recibido");
						
						/*crear o abrir base de datos*/
						String memoria="memoria"+ID;
						String memoriaaux="memoria"+ID+"aux";
						
						/*si es un control remoto tomar el serial guardado en busqueda y actualizar su posicion en memoria*/
						if(usuario.equals("CONTROL")){
							try{
								String titulo;
								
								Context c=getApplicationContext();
								BasededatosSQL bdaux = new BasededatosSQL(c, null, null, 1);
								SQLiteDatabase bdbuscaraux = bdaux.getWritableDatabase();
								// For a CONTROL answer, the serial comes from the first row of the
								// busqueda table, not from the message.
								Cursor fila = bdbuscaraux.rawQuery("select * from "+busqueda, null);
								
								if(fila.moveToFirst()==true){
									/*indice del arreglo numero en la columna numero*/	
									int indice=fila.getColumnIndex("numero");
									/*numero:es serial en este caso*/
									usuario=fila.getString(indice);
									Log.d("*MKJ*"," ENCONTRO SERIAL:"+usuario+" DEL CONTROL "+posicion+" EN BUSQUEDA");
									
									Context c2=getApplicationContext();
									BasededatosSQL bdaux2 = new BasededatosSQL(c2, null, null, 1);
									SQLiteDatabase bdbuscaraux2 = bdaux2.getWritableDatabase();
									bdbuscaraux.rawQuery("select * from "+busqueda, null).close();
									Cursor fila2;
									fila2 = bdbuscaraux2.rawQuery("select * from "+memoria+" where numero='"+usuario+"'", null);
									
									if(fila2.moveToFirst()==true){
										ContentValues registro2 = new ContentValues();	
										
										titulo=fila2.getString(1);
										
										registro2.clear();
										
										/*los cambios se hace en la base de datos TABLA MEMORIAS*/
										registro2.put("titulo",titulo);
										registro2.put("Ncontrol",posicion);
										registro2.put("numero",usuario);
										registro2.put("tipo","control remoto");
										registro2.put("estado","agregado");
										
										// The control keeps its title, gets the reported position,
										// and its pending entry in the aux table is removed.
										bdbuscaraux.update(memoria, registro2, "numero='"+usuario+"'", null);
										bdbuscaraux.delete(memoriaaux, "numero='"+usuario+"'", null);
									}				
									fila2.close();
									bdaux2.close();
									bdbuscaraux2.close();
								}
								else {
									Log.d("*MKJ*","NO ENCONTRO la seleccion en BUSQUEDA");
									Log.d("*MKJ*","usuario="+usuario);
								}
								fila.close();
								bdaux.close();
								bdbuscaraux.close();
							} catch(Exception e) { Log.e("*MKJ*","ERROR borrando buscar"); }
						}
						else{
							Log.i("*MKJ*","usuario es diferente de control");
							enviar_telefonos_al_SQLmemorias( remitente, ID, clave, "GRABAR", usuario, posicion);
						}
					}
					
					// The reply is always logged into busqueda, whatever branch ran above.
					bdbuscar.insert(busqueda, null, registro);
					db.close();
					bdbuscar.close();
					
					break;
				}

			}
			puntero++;
		}
	Log.d("*MKJ*","Saliendo de modo buscar");	
	return;
	}
	
	public String[] consultar_info_pos(String donde,String Posicion){
		String[] informacion;
		
		/*crear o abrir base de datos*/
		 BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
		 SQLiteDatabase bdmemoria = admin.getWritableDatabase();
		 Cursor fila = bdmemoria.rawQuery("select * from "+donde+" where Ncontrol='"+Posicion+"'", null);
		 
		 if(fila.moveToFirst()==true){
			 Log.d("*MKJ*"," ENCONTRO EN "+donde);
			 
			 informacion = new String[] {
					 	fila.getString(0),
					 	fila.getString(1),
					 	fila.getString(2),
					 	fila.getString(3),
					 	fila.getString(4),
					 	fila.getString(5) };
			 
			 Log.d("*MKJ*","informacion"+informacion[0]+" "+informacion[1]+" "+informacion[2]+" "+informacion[3]+" "+informacion[4]+" "+informacion[4]);
		 }
		 else {
			 // A miss returns only four empty strings, while a hit returns six columns. Callers
			 // must check the length before reading index 4 or 5.
			 informacion = new String[] {"","","",""}; 
			 Log.d("*MKJ*","NO ENCONTRO la seleccion en "+donde);
			 Log.d("*MKJ*","informacion"+informacion[0]+" "+informacion[1]+" "+informacion[2]+" "+informacion[3]);
		 }
		 
		 admin.close();
		 bdmemoria.close();
		 fila.close();
		 
		 
		 return informacion;
	}
	
	public String[] consultar_info_ID(String donde,String ID){
		String[] informacion;
		
		/*crear o abrir base de datos*/
		 BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
		 SQLiteDatabase bdmemoria = admin.getWritableDatabase();
		 Cursor fila = bdmemoria.rawQuery("select * from "+donde+" where numero='"+ID+"'", null);
		 
		 if(fila.moveToFirst()==true){
			 Log.d("*MKJ*"," ENCONTRO EN "+donde);
			 
			 informacion = new String[] {
					 	fila.getString(0),
					 	fila.getString(1),
					 	fila.getString(2),
					 	fila.getString(3),
					 	fila.getString(4),
					 	fila.getString(5) };
			 
			 Log.d("*MKJ*","informacion"+informacion[0]+" "+informacion[1]+" "+informacion[2]+" "+informacion[3]+" "+informacion[4]+" "+informacion[4]);
		 }
		 else {
			 // Same contract as consultar_info_pos: four elements on a miss, six on a hit.
			 informacion = new String[] {"","","",""}; 
			 Log.d("*MKJ*","NO ENCONTRO la seleccion en "+donde);
			 Log.d("*MKJ*","informacion"+informacion[0]+" "+informacion[1]+" "+informacion[2]+" "+informacion[3]);
		 }
		 
		 admin.close();
		 bdmemoria.close();
		 fila.close();
		 
		 return informacion;
	}
	
	public boolean verificar_existencia_en_SQL_por_posicion(String ID, String posicion){
		/*se busca el posicion almacenado en SQL tabla memoria*/
		BasededatosSQL db1aux = new BasededatosSQL(this, null, null, 1);
		SQLiteDatabase bdmemoriaaux = db1aux.getWritableDatabase();
		// The table comes from the memoria field set when the sender matched a module, not from
		// the ID argument.
		Cursor filaaux = bdmemoriaaux.rawQuery("select * from "+memoria+" where Ncontrol='"+posicion+"'", null);
		if(filaaux.moveToFirst()==true){
			Log.d("*MKJ*"," encontro en la poscion "+posicion+" en la SQL");
			
			db1aux.close();
			filaaux.close();
			bdmemoriaaux.close();
			
			return true;
		}
		else {
			Log.d("*MKJ*","NO encontro el posicion "+posicion+" en la SQL");
			
			db1aux.close();
			bdmemoriaaux.close();
			filaaux.close();
			
			return false;
		}
	}
	
	public String buscar_usuario(String conten,int inicio){
		char contenidochar;
		String busqueda;
		String usuario="";
		
		//buscar letras y letra mas mas numero consecutiv
		while(puntero<contenido.length()){
			// Skips forward to the first digit or letter and returns that run with a leading
			// space. Callers trim it.
			contenidochar=contenido.charAt(puntero);
			
			/*similutanemaente buscar numero de telefono,no siempre se podra leer el telefono como #####-### pero si se podra leer 10 digitos.
			 * Si no sale un 10 digitos etonces se tiene un numero multiplecto,ejemplo 8-8-8-8,eso se puede estrar en la base de datos.
			 * Pero si es como 5-4448-8888 si sale 10 digitos pero no son vailidos.eso se puede vereficar contra el smj
			 * Si es vaslido etonces puede ser un telefono virgen(nuevo) o un telefono de varios multiplecto,vereficalo contra 
			 * la base de datos*/
			if(contenidochar>='0' && contenidochar<='9'){
				busqueda=buscar_numero_conpuntero();
				usuario+=" "+busqueda;
				break;
			}
			else if(contenidochar>='A' && contenidochar<='Z'){
				busqueda=buscar_letras_conpuntero();
				usuario+=" "+busqueda;
				break;
			}
			puntero++;
		}
		return usuario;
	}
	
	public String buscar_palabra_ERROR(String contenido){
		char contenidochar;
		String palabra = "";
		while(puntero<contenido.length()){
			
			contenidochar=contenido.charAt(puntero);
			
			// Same gathering rule as buscar_palabra_MEM, but only "ERROR" ends the scan early.
			if((contenidochar>='A' && contenidochar<='Z') || contenidochar==':' || contenidochar=='-')palabra+=contenidochar; //posible palabra
			else if(palabra.equals("ERROR")) return palabra;
			
			puntero++;
		}
		return palabra;
	}
			
	public String buscar_palabra_MEM(String contenido){
		char contenidochar;
		String palabra = "";
		while(puntero<contenido.length()){
			
			contenidochar=contenido.charAt(puntero);
			
			// Letters, ':' and '-' are gathered into one run. The method returns only at a break
			// where the run equals exactly "MEM:" or "ERROR". Any other word is not discarded but
			// joined to the run, so "XYZ MEM:" never matches and the scan reaches the end,
			// returning everything gathered. "MEM:----" is returned only at the end of the text.
			if((contenidochar>='A' && contenidochar<='Z') || contenidochar==':' || contenidochar=='-')palabra+=contenidochar; //posible palabra
			else if(palabra.equals("MEM:") || palabra.equals("ERROR")) return palabra;
			
			puntero++;
		}
		return palabra;
	}
	
	public String fecha_Formato_2_digitos(int AA,int MM, int DD){
		String anoString="";
		String mesString="";
		String diaString="";
		
		if (AA<10) anoString=("0"+String.valueOf(AA));
		else anoString=String.valueOf(AA);
		
		if (MM<10) mesString=("0"+String.valueOf(MM));
		else mesString=String.valueOf(MM);
		
		if (DD<10) diaString=("0"+String.valueOf(DD));
		else diaString=String.valueOf(DD);
		
		// The output order is day/month/year although the parameters come year first. A four-digit
		// year is passed through whole.
		return (diaString+"/"+mesString+"/"+anoString);
	}
	
	/**
	 * Pads both parts to two digits, so 7 and 5 give "07:05".
	 */
	public String hora_formato_24(int HH,int MM){
		String horaString;
		String minutosString;
		
		if(HH<10) horaString="0" + HH;
		else horaString=String.valueOf(HH);
		
		if(MM<10) minutosString="0" + MM;
		else minutosString=String.valueOf(MM);
		
		return (horaString+":"+minutosString);
		
	}
	
	public boolean chequearfechasformatointernacional(String fechadeinicio, String fechafinal,String fechaenviada){
		SimpleDateFormat formato = new SimpleDateFormat("yy/MM/dd-HH:mm");
		boolean waitforresponse=false;
		
		try {
			Log.d("*MKJ*","fecha de msj "+formato.parse(fechadeinicio));
				// True when the start is at or after the end. It is also false when either text
				// fails to parse.
				if(formato.parse(fechadeinicio).after(formato.parse(fechafinal))){
					Log.d("*MKJ*",">");
					waitforresponse=true;
				}
				else{
					if(formato.parse(fechadeinicio).equals(formato.parse(fechafinal))){
						Log.d("*MKJ*","=");
						waitforresponse=true;
					}
					else{
						Log.d("*MKJ*","<");
						waitforresponse=false;
					}
				}
				Log.d("*MKJ*","fecha de stop "+formato.parse(fechafinal));
		} catch (ParseException e) { Log.d("*MKJ*","ERROR"); e.printStackTrace();}
		return waitforresponse;
	}
	
	public static boolean verificar_rango_de_fechas(Date fecha, Date rangoBajo, Date rangoAlto) {
	    // Creamos un óbjeto calendario usando la fecha y hora default del sistema
	    Calendar calendarFecha = Calendar.getInstance();
	    calendarFecha.setTime(fecha);
	    // Creamos los objetos calendario
	    Calendar calendarRangoBajo = Calendar.getInstance();
	    calendarRangoBajo.setTime(rangoBajo);
	    Calendar calendarRangoAlto = Calendar.getInstance();
	    calendarRangoAlto.setTime(rangoAlto);
	    // Obtenemos represenatción interan de la fecha (millis desde 01/01/1970)
	    long fechaUnix = fecha.getTime();
	    long rangoBajoUnix = rangoBajo.getTime();
	    long rangoAltoUnix = rangoAlto.getTime();
	    Log.d("*MKJ*","fechaUnix:"+fechaUnix+" rangoBajoUnix:"+rangoBajoUnix+" rangoAltoUnix:"+rangoAltoUnix);
	    // Comprobamos
	    return (fechaUnix >= rangoBajoUnix && fechaUnix <= rangoAltoUnix);
	}
	
	
	/**
	 * Compares down to the minute. Seconds and milliseconds are ignored, so times within the same
	 * minute give 0.
	 */
	public int comparar_las_fechas(Date fechadeinicio, Date fechafinal){
		int souce=0;
		SimpleDateFormat formato = new SimpleDateFormat("yy/MM/dd-HH:mm");
		/* Obtener Fecha y Hora Inicial */
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(fechadeinicio);
		int anoinicio =  calendar.get(Calendar.YEAR);
		int mesinicio =  calendar.get(Calendar.MONTH) +1; // se le suma 1 porque enero es 0
		int diainicio =  calendar.get(Calendar.DAY_OF_MONTH);
		int horasinicio =  calendar.get(Calendar.HOUR_OF_DAY);
		int minutosinicio =  calendar.get(Calendar.MINUTE);
		
		/* Obtener Fecha y Hora FINAL */
		calendar.setTime(fechafinal);
		int anofin =  calendar.get(Calendar.YEAR);
		int mesfin =  calendar.get(Calendar.MONTH) +1; // se le suma 1 porque enero es 0
		int diafin =  calendar.get(Calendar.DAY_OF_MONTH);
		int horasfin =  calendar.get(Calendar.HOUR_OF_DAY);
		int minutosfin =  calendar.get(Calendar.MINUTE);
		
		/* comprar las fechas e indicar -1 si la fecha inicial es menor que la final
		 * 1 si la fecha inicial es mayor que la final o 0 si son iguales */
		if(anoinicio<anofin) souce=-1;
		else if(anoinicio>anofin) souce=1;
		else if(mesinicio<mesfin) souce=-1;
		else if(mesinicio>mesfin) souce=1;
		else if(diainicio<diafin) souce=-1;
		else if(diainicio>diafin) souce=1;
		else if(horasinicio<horasfin) souce=-1;
		else if(horasinicio>horasfin) souce=1;
		else if(minutosinicio<minutosfin) souce=-1;
		else if(minutosinicio>minutosfin) souce=1;
		else souce=0;
		
		return souce;
	}
	
	/**
	 * Reads five digit groups in the order year, month, day, hour, minute. Non-digit runs of any
	 * length between them are skipped one character per pass. Only hour and minute are padded, so
	 * the groups 1 2 3 4 5 give "1/2/3-04:05". If the message ends before the fifth group, the
	 * result is an empty string.
	 */
	public String obtener_fecha_y_hora_conpuntero(){
		String fechayhora="";
		String ano="";
		String mes="";
		String dia="";
		String hora="";
		String minutos="";
		String numero;
		
		while(puntero<contenido.length()-1){
			numero=buscar_numero_conpuntero();
			
			if(ano.equals("")){ 
				ano=numero;
				}
			else if(mes.equals("")) mes=numero;
			else if(dia.equals("")) dia=numero;
			else if(hora.equals("")) hora=numero;
			else if(minutos.equals("")) {
				minutos=numero;
				// Padding is applied only once all five groups are known, just before the string
				// is assembled.
				if(hora.length()==1)hora="0"+hora;
				if(minutos.length()==1)minutos="0"+minutos;
				fechayhora=ano+"/"+mes+"/"+dia+"-"+hora+":"+minutos;
				break;
			}
			
			puntero++;
		}
		return fechayhora;
	}
	
	public Date quitar_un_minuto(Date fechayhora){
		Date Datefechayhorasalida;
		/*fecha*/
		SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd-HH:mm");
		
		Log.d("*MKJ*","fechayhora:"+format.format(fechayhora));
		
		Calendar calendar=Calendar.getInstance();
		calendar.setTime(fechayhora);
		// Calendar.add carries across hour and day, so 00:00 becomes 23:59 of the previous day.
		calendar.add(Calendar.MINUTE, -1);
		
		Datefechayhorasalida=calendar.getTime();
		Log.d("*MKJ*","Datefechayhorasalida:"+format.format(Datefechayhorasalida));
		
		return Datefechayhorasalida;
	}
	
	/**
	 * Uses this batch's rows in historialaux and the module's stop and sent times. If both
	 * gathered dates fall inside the inclusive range from stop to sent, it requests the next page
	 * ending one minute before fechaSMSmax. Otherwise it ends the request cycle. Any exception,
	 * including a parse failure on the module's stored fields, is only logged, and neither path
	 * runs.
	 */
	private void revisar_si_seguir_solicitando_historial() {
		Log.d("*MKJ*","revisar_si_seguir_solicitando_historial()");
		/*Buscar limite de fechas del historial*/	
		String IDhisto;
		String posicion;
		String numero;
		String descripcion;
		String fecha;
		Date fechaSMSmin = null;
		Date fechaSMSmax = null;
		
		Date fechayhoraStop = null;
		Date fechayhoraEnviada = null;
		/*fecha*/
		SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd-HH:mm");
		
		try{
			/*Crear/abrir tabla historial*/
			BasededatosSQL admin=new BasededatosSQL(this,null,null,1);
			SQLiteDatabase bd= admin.getWritableDatabase();
			
			/*recorrer los eventos recibidos ordenados por fecha*/
			Cursor fila = bd.rawQuery("select * from "+historialaux+" ORDER BY fecha ASC", null);
			
			while(fila.moveToNext()==true){
				
				IDhisto=fila.getString(fila.getColumnIndex("IDhist"));
				posicion=fila.getString(fila.getColumnIndex("pos"));
				numero=fila.getString(fila.getColumnIndex("numero"));
				descripcion=fila.getString(fila.getColumnIndex("descripcion"));
				fecha=fila.getString(fila.getColumnIndex("fecha"));
				Log.d("*MKJ*","IDhisto:"+IDhisto+" fecha:"+fecha+" posicion:"+posicion+" numero:"+numero+" descripcion:"+descripcion);
				
				//ejecutar cada ciclo
				Date datefecha;
				try {
					/*obtener fecha del smj */	
					datefecha = format.parse(fecha);
					
					/*comienzo del max*/
					if(fechaSMSmax==null)fechaSMSmax=datefecha;
					/*comienzo del min*/
					if(fechaSMSmin==null)fechaSMSmin=datefecha;
					
					if(datefecha.compareTo(fechaSMSmin)>=0)fechaSMSmin=datefecha;
				
					if(datefecha.compareTo(fechaSMSmax)<=0)fechaSMSmax=datefecha;
					
				} catch (ParseException e) {e.printStackTrace();Log.d("*MKJ*","error al comparar fechas");}
			}
			
			Cursor fila1 = bd.rawQuery("select * from modulos where IDmod='"+ID+"'", null);
			int indice1;
			
			if(fila1.moveToNext()==true){
				String fechastopaux;
				String horastopaux;
				String horaenviadaaux;
				
				indice1=fila1.getColumnIndex("fechastop");
				fechastopaux=fila1.getString(indice1);
				indice1=fila1.getColumnIndex("horastop");
				horastopaux=fila1.getString(indice1);
				indice1=fila1.getColumnIndex("horaenviada");
				horaenviadaaux=fila1.getString(indice1);
				fechayhoraStop = format.parse(fechastopaux+"-"+horastopaux);
				fechayhoraEnviada = format.parse(fechastopaux+"-"+horaenviadaaux);
			}
			
			Log.d("*MKJ*",".\n");
			Log.d("*MKJ*","fechaSMSmin:"+format.format(fechaSMSmin));
			Log.d("*MKJ*","fechaSMSmax:"+format.format(fechaSMSmax));
			Log.d("*MKJ*",".\n");
			Log.d("*MKJ*","fechayhoraStop: "+format.format(fechayhoraStop));
			Log.d("*MKJ*","fechayhoraEnviada: "+format.format(fechayhoraEnviada));
			Log.d("*MKJ*",".\n");
			
			/*si las fechas recibidas estan dentro del rango solicitar historial menos un minuto*/
			if(verificar_rango_de_fechas(fechaSMSmin,fechayhoraStop,fechayhoraEnviada) && 
					verificar_rango_de_fechas(fechaSMSmax,fechayhoraStop,fechayhoraEnviada) ){
				Log.e("*MKJ*", "Fecha dentro del rango");
				/*quitar un minuto a la fecha*/
				Date fechaaenviar;
				
				fechaaenviar=quitar_un_minuto(fechaSMSmax);
				
				solicitarmashistorial(format.format(fechaaenviar));
				
			} 
			else {
				Log.e("*MKJ*", "Fecha fuera de rango");
				detenersolicituddehistorial();
			}
			
			
			fila.close();
			fila1.close();
			bd.close();
			admin.close();
		}catch(Exception e) { Log.e("*MKJ*","ERROR revisar_si_seguir_solicitando_historial"); Log.e("*MKJ*","e:"+e); e.printStackTrace(); }
	}
	
	/**
	 * Receives "yy/MM/dd-HH:mm" text. Only the HH:mm part is stored as horaenviada.
	 */
	private void solicitarmashistorial(String fechaconcatenada) {
		Log.d("*MKJ*","fecha SMS concatenado enviado: "+fechaconcatenada);
		
		try{
			 /*crear o abrir base de datos*/
			 BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
			 SQLiteDatabase bd = admin.getWritableDatabase();
			 
			 SimpleDateFormat inputFormat = new SimpleDateFormat("yy/MM/dd-HH:mm");
			 SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm");
			 
			 Date datefecha = inputFormat.parse(fechaconcatenada);
			 
			 Calendar calendar = Calendar.getInstance();
		     calendar.setTime(datefecha);
		     outputFormat.format(calendar.getTime());
		     
		     int horas= calendar.get(Calendar.HOUR_OF_DAY);
		     int minutos = calendar.get(Calendar.MINUTE);
		     
			 Log.d("*MKJ*","hora_formato_24(horas,minutos): "+hora_formato_24(horas,minutos));
			 
			ContentValues registro = new ContentValues();
			registro.put("horaenviada",hora_formato_24(horas,minutos));
			bd.update("modulos", registro, "IDmod='"+ID+"'", null);
			
			// historialaux is emptied before the next request, so the following reply's range
			// check sees only that reply's events.
			bd.delete(historialaux,null,null);
			
			admin.close();
			bd.close();
		
			// The database is updated before the SMS is sent. A parse failure above therefore
			// leaves both unchanged.
			enviarSMJ(remitente, clave,"HISTORIAL "+fechaconcatenada);
		
		}catch(Exception e) { Log.e("*MKJ*","ERROR solicitarmashistorial"); Log.e("*MKJ*","e:"+e); e.printStackTrace(); }
	}
	
	/**
	 * Sets fechastop to today and both horastop and horaenviada to the current minute. It also
	 * clears historialaux.
	 */
	private void detenersolicituddehistorial() {
		Log.d("*MKJ*","detener concatenar historial");
		/*crear o abrir base de datos*/
		BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
		SQLiteDatabase bd = admin.getWritableDatabase();
		/*Para guardar datos*/
		ContentValues registro = new ContentValues();
		
		/*Calendario*/
		int ano_actual, mes_actual, dia_actual, hora_actual, minuto_actual;
		Calendar c = Calendar.getInstance();
		ano_actual = c.get(Calendar.YEAR);
		mes_actual = c.get(Calendar.MONTH)+1;// se le sumo porque los meses comienzan en cero 
		dia_actual = c.get(Calendar.DAY_OF_MONTH);
		hora_actual = c.get(Calendar.HOUR_OF_DAY);
		minuto_actual = c.get(Calendar.MINUTE);
		Log.d("*MKJ*","fecha actual "+fecha_Formato_2_digitos(ano_actual,mes_actual,dia_actual));
		Log.d("*MKJ*","hora actual "+hora_formato_24(hora_actual,minuto_actual));
		
		// Stored as Historial stores it and as revisar_si_seguir_solicitando_historial reads it.
		registro.put("fechastop",new SimpleDateFormat("yy/MM/dd").format(c.getTime()));
		registro.put("horaenviada",hora_formato_24(hora_actual,minuto_actual));
		registro.put("horastop",hora_formato_24(hora_actual,minuto_actual));
		
		bd.update("modulos", registro, "IDmod='"+ID+"'", null);
		
		bd.delete(historialaux,null,null);
		
		bd.close();
		admin.close();
	}
	
	/*deja solo los digitos del telefono y se queda con los ultimos 10*/
	public String verifica_y_arreglar_numero(String telefono){
		// Keeps digits only and, when there are at least ten, the last ten. Shorter results are
		// returned unchanged, and empty input gives "".
		String telefonoprocesado="";
		
		for(int i=0;i<telefono.length();i++){
			if(telefono.charAt(i)=='0'||telefono.charAt(i)=='1'||telefono.charAt(i)=='2'||telefono.charAt(i)=='3'||
					telefono.charAt(i)=='4'||telefono.charAt(i)=='5'||telefono.charAt(i)=='6'||
					telefono.charAt(i)=='7'||telefono.charAt(i)=='8'||telefono.charAt(i)=='9') telefonoprocesado+=telefono.charAt(i);
		}
	
		if(telefonoprocesado.length()>=10 ){
			telefonoprocesado=telefonoprocesado.substring(telefonoprocesado.length()-10, telefonoprocesado.length());
		}
		else {
			int i=0;
			while(telefonoprocesado.length()==10){
				telefonoprocesado="0"+telefonoprocesado;
				i++;
			}
		}
		return telefonoprocesado;
	}
	
	/*posicion existira si es un agregar o grabar*/
	public void enviar_telefonos_al_SQLmemorias(String remitente,String ID, String clave, String comando, String telefono, String pos) {
		/*verifica y arregla el telefono destino antes de buscarlo en las memorias*/
		String telefonofiltrado = verifica_y_arreglar_numero(telefono);
		
		// The key is printed as xxxx in logs, as in the other log lines. Keep it out when editing.
		Log.d("*MKJ*", "enviando "+comando+" telefono filtrado "+telefonofiltrado+" al modulo "+remitente+" ID "+ID+" clave xxxx");
		
		/*nombre de la base de datos en cada SQL*/
		String memoria="memoria"+ID;
		String memoriaaux="memoria"+ID+"aux";
		
		/*crear o abrir base de datos para la memoria del telefono*/
		BasededatosSQL admin1 = new BasededatosSQL(this, null, null, 1);
		SQLiteDatabase bdmemoria = admin1.getWritableDatabase();
		
		/*abrir base de datos para modulos */
		BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
		SQLiteDatabase bd = admin.getWritableDatabase();	
		ContentValues registro = new ContentValues();
		boolean moveToFirst;
		
		/*El telefono esta en memoria aux?*/	
		Cursor fila = bd.rawQuery("select IDmem,titulo,numero,tipo,estado from "+memoriaaux+" where numero='"+telefonofiltrado+"'", null);
		// Both helpers open the same database file, so memoriaaux can be read through bd.
		moveToFirst = fila.moveToFirst();
		if(moveToFirst){
			String estado;
			
			estado = fila.getString(4);
			registro.put("titulo",fila.getString(1));
			registro.put("numero",fila.getString(2));
			registro.put("tipo",fila.getString(3));
			fila.close();
			
			Log.d("*MKJ*","comando "+comando+" estado "+estado);
			/*la respuesta esta en memoria aux,el smj obliga a continuar con el proceso de "agregar",cancelado un borrar*/
			if( estado.equals("confirmar agregar") && comando.equals("GRABAR") ){
				Log.d("*MKJ*", "encontro un confirmar agregar");
				
				/* solo se graba si no existia ese telelefono en la memoria*/
				fila = bdmemoria.rawQuery("select estado from "+memoria+" where numero='"+telefonofiltrado+"'", null);
				/*si ya existe e modulo continuar ,si se puede encontrar el telefono en la base de datos principal es porque el telefono ya exite*/
				if(fila.moveToFirst()==true){
					/*si esta suspendido cambiarlo a agregado tambien*/
					String estado2 = fila.getString(0);
					if( estado2.equals("suspendido")){
						registro.put("estado", "agregado");
						registro.put("Ncontrol", pos);
						/*Actualizando el SQL de memorias*/
						bdmemoria.update(memoria, registro, "numero='"+telefonofiltrado+"'" ,null);
						bdmemoria.delete(memoriaaux, "numero='"+telefonofiltrado+"'", null);
					}
					Log.d("*MKJ*","ERROR ya el numero estaba ingresado");
				}
				else {
					registro.put("estado", "agregado");
					registro.put("Ncontrol", pos);
					
					// New rows take the aux row's title, number and type, plus agregado and the
					// reported position.
					bdmemoria.insert(memoria, null,registro);
					bdmemoria.delete(memoriaaux,"numero='"+telefonofiltrado+"'",null);
					Log.d("*MKJ*","agregado al SQL"+registro);
				}
			}
	
			/*la respuesta esta en memoria aux,el smj obliga a continuar con el proceso de "borrar",cancelado un agregar*/
			
			if( estado.equals("confirmar borrar") && comando.equals("BORRAR") ){
				// Deletes from both tables only when the aux row is still there on the second
				// read.
				Log.d("*MKJ*", "encontro un confirmar borrar");
			
				/*se busca el telefono almacenado en SQL tabla memoria aux*/
				fila = bdmemoria.rawQuery("select IDmem,titulo,numero,tipo,estado from "+memoriaaux+" where numero='"+telefonofiltrado+"'", null);
				moveToFirst = fila.moveToFirst();
				if(moveToFirst==true){ 
					bdmemoria.delete(memoria,"numero='"+telefonofiltrado+"'",null);
					
					bdmemoria.delete(memoriaaux,"numero='"+telefonofiltrado+"'",null);
					
					Log.d("*MKJ*","borrado del SQL"+registro);
				} 
				else{
					Log.d("*MKJ*", "ERROR el numero no esta en el SQL");
				}
			}
			/*la respuesta esta en memoria aux,el smj obliga a continuar con el proceso de "suspender",cancelado un agregar*/
			if( estado.equals("confirmar suspender") && comando.equals("BORRAR") ){
				// Suspending keeps the row in memoria but clears its position.
				Log.d("*MKJ*", "encontro un confirmar suspender");
	
				/*se busca el telefono almacenado en SQL tabla memoria aux*/
				fila = bdmemoria.rawQuery("select IDmem,titulo,numero,tipo,estado from "+memoriaaux+" where numero='"+telefonofiltrado+"'", null);
				moveToFirst = fila.moveToFirst();
				if(moveToFirst==true){ 
					registro.put("estado","suspendido");
					registro.put("Ncontrol","");
					
					bdmemoria.update(memoria,registro,"numero='"+telefonofiltrado+"'",null);
					bdmemoria.delete(memoriaaux,"numero='"+telefonofiltrado+"'",null);
					Log.d("*MKJ*","suspendido del SQL"+registro);
				} 
				else{
					Log.d("*MKJ*", "ERROR el numero no esta en el SQL");
				}
			}
		}
		else{
			/*buscar en la base de datos PARA MEMORIA SIN POSICION*/
			Log.d("*MKJ*", telefonofiltrado+" NO esta en memoria aux");
			
			fila = bdmemoria.rawQuery("select IDmem,titulo,numero,tipo,estado from "+memoria+" where numero='"+telefonofiltrado+"'", null);
			moveToFirst = fila.moveToFirst();
			// There is no pending action, so the reply is applied directly to the stored state.
			if(moveToFirst==true){
				String estado;
				estado = fila.getString(4);
				registro.put("titulo",fila.getString(1));
				registro.put("numero",fila.getString(2));
				registro.put("tipo",fila.getString(3));
				
				/*la respuesta esta en memoria,solo se puede añadir el numero de posicion si existia el telefono*/
				if( estado.equals("agregado") && comando.equals("GRABAR") ){
					Log.d("*MKJ*", "El numero ya esta agregado se agrego su posicion de memoria:"+pos);
					registro.put("Ncontrol",pos);
					
					bdmemoria.update(memoria, registro, "numero='"+telefonofiltrado+"'", null);
				}
				
				/*la respuesta esta en memoria,el smj obliga a continuar con el proceso de "borrar",cancelado un agregar*/
				if( estado.equals("agregado") && comando.equals("BORRAR") ){
					Log.d("*MKJ*", "El numero estaba AGREGADO y cambio a SUSPENDIDO sin tener acciones pendientes");
	
					registro.put("estado", "suspendido");
					registro.put("Ncontrol", "");
					
					bdmemoria.update(memoria, registro, "numero='"+telefonofiltrado+"'", null);
				}
				if( estado.equals("suspendido") && comando.equals("BORRAR") ){
					Log.d("*MKJ*", "El numero ya esta suspendido");
				}
				if( estado.equals("suspendido") && comando.equals("GRABAR") ){
					Log.d("*MKJ*", "El numero estaba SUSPENDIDO y cambio a AGREGADO a\u00f1adiendo la posicion de memoria:"+pos);
					registro.put("estado", "agregado");
					registro.put("Ncontrol", pos);
					
					bdmemoria.update(memoria, registro, "numero='"+telefonofiltrado+"'", null);
				}
			} 
			else {
				// A number unknown to both tables is created as agregado (GRABAR) or suspendido
				// (BORRAR). An empty filtered number is skipped.
				Log.d("*MKJ*", "No esta en memoria ni memoria aux");
				//el numero no esta ingresado en memoria ,la respuesta viene de GRABAR
				if( comando.equals("GRABAR") ){
					/*si hay un numero de identificacion,agregar el numero*/
					if(!telefonofiltrado.equals("")){
						registro.put("titulo","Agregado desde el m\u00f3dulo");
						registro.put("numero",telefonofiltrado);
						registro.put("tipo","telefono");
						registro.put("estado","agregado");
						registro.put("Ncontrol",pos);
						
						bdmemoria.insert(memoria, null, registro);
						Log.d("*MKJ*","AGREGADO a memoria sin tener acciones pendientes");
					}
					else Log.d("*MKJ*", "CONTROL sin serial no se hizo nada");
				}
				
				//el numero no esta ingresado en memoria ,la respuesta viene de BORRAR
				if( comando.equals("BORRAR") ){
					
					if(telefonofiltrado.equals("")!=true){
						/*si hay un numero de identificacion,agregar el numero como suspendiodo*/
						registro.put("numero",telefonofiltrado);
						registro.put("tipo","telefono");
						registro.put("estado","suspendido");
						registro.put("Ncontrol","");
			
						bdmemoria.insert(memoria, null, registro);
						Log.d("*MKJ*","suspendido a memoria sin tener acciones pendientes");
					}	
					else Log.d("*MKJ*", "CONTROL sin serial no se hizo nada");
				}
			}
		}
		/*poner en el modulo que se hizo un cambio en la memoria*/
		registro.clear();
		// The refresh flag goes on the selected module, not the sender.
		registro.put("actualizar","SI");
		bdmemoria.update("modulos",registro,"seleccion='true'",null);
		
		fila.close();
		bd.close();
		bdmemoria.close();
		admin.close();
		admin1.close();
	}
	
	/*posicion existira si es un agregar o grabar,ALGO IMPORTANTE EL CONTROL REMOTO SOLO TIENE POSICION NO TIENE NUMERO*/
	private void enviar_control_al_SQLmemorias(String remitente, String ID, String clave, String comando, String posicion,
			String serial) {
			
			// The control counterpart of enviar_telefonos_al_SQLmemorias. Controls are matched by
			// position (Ncontrol) and by serial (numero) instead of by phone number.
			String Idmemoria="";
			String titulo="";
			String tipo="";
			String estado="";
			//extra
			String Ncontrol="";
			
			Log.e("*MKJ*", ".\n");
			Log.d("*MKJ*", "enviar_control_al_SQLmemorias \n comando "+comando+" # "+posicion+" Serial:"+serial+"\n Modulo "+remitente+" ID "+ID+" clave xxxx");
			
			/*nombre de la base de datos en cada SQL*/
			String memoria="memoria"+ID;
			String memoriaaux="memoria"+ID+"aux";
			
			String titulomemaux="";
			String usuariomemaux="";
			String estadomemaux="";
			String serialmemaux="";
			String numeromemser="";
			String titulomempos="";
			String serialmempos="";
			
			boolean encontrol_grabar_en_aux=false;
			boolean encontrol_serial_en_mem=false;
			boolean encontrol_Pos_en_mem=false;
			
			//EXTRAS
			String estadobuscado;
			String estadomempos;
			Cursor fila;
			
			BasededatosSQL admin1 = new BasededatosSQL(this, null, null, 1);
			SQLiteDatabase bdmemoria = admin1.getWritableDatabase();
			BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
			admin.getWritableDatabase();
			ContentValues registro = new ContentValues();
			
			// Only the first matching pending row in the aux table is handled per call.
			switch (comando) {
			case "GRABAR CONTROL":{
				Log.d("*MKJ*", "GRABAR CONTROL");
				/*Existe un control con estado confirmar agregar control?*/
				estadobuscado="confirmar agregar control";
				try{
					fila = bdmemoria.rawQuery("select * from "+memoriaaux+" where estado='"+estadobuscado+"'", null);
					if(fila.moveToFirst()==true){
						Log.e("*MKJ*", "existe un control con el estado confirmar agregar control");
						
						encontrol_grabar_en_aux=true;
						Idmemoria=fila.getString(fila.getColumnIndex("IDmem"));
						titulomemaux=fila.getString(fila.getColumnIndex("titulo"));
						serialmemaux=fila.getString(fila.getColumnIndex("numero"));
						tipo=fila.getString(fila.getColumnIndex("tipo"));
						estado=fila.getString(fila.getColumnIndex("estado"));
						Ncontrol=fila.getString(fila.getColumnIndex("Ncontrol"));
					}
					//existe un control con la misma posicion en la mem?
					fila = bdmemoria.rawQuery("select * from "+memoria+" where Ncontrol='"+posicion+"'", null);
					// A control already at the reported position wins over the pending one. It is
					// confirmed, and the aux row with its serial is removed.
					if(fila.moveToFirst()==true){ 
						Log.e("*MKJ*", "Existe un control con Ncontrol igual en aux");
						
						encontrol_Pos_en_mem=true;
						
						Idmemoria=fila.getString(fila.getColumnIndex("IDmem"));
						titulomempos=fila.getString(fila.getColumnIndex("titulo"));
						serialmempos=fila.getString(fila.getColumnIndex("numero"));
						tipo=fila.getString(fila.getColumnIndex("tipo"));
						estado=fila.getString(fila.getColumnIndex("estado"));
						Ncontrol=fila.getString(fila.getColumnIndex("Ncontrol"));
					}
					Log.i("*MKJ*","encontrol_grabar_en_memaux="+encontrol_grabar_en_aux);
					Log.i("*MKJ*","encontrol_Pos_en_mem="+encontrol_Pos_en_mem);
					
					if(encontrol_grabar_en_aux==true){
						
						if(encontrol_Pos_en_mem==true){
							//el control ya existe en memoria con esa posicion, se confirma como agregado
								registro.put("titulo", titulomempos);
								registro.put("Ncontrol", posicion);
								registro.put("numero", serialmempos);
								registro.put("tipo", "control remoto");
								registro.put("estado", "agregado");
								
								bdmemoria.update(memoria, registro, "Ncontrol='"+posicion+"'", null);
								bdmemoria.delete(memoriaaux, "numero='"+serialmempos+"'", null);
						}
						else{//no hay control en esa posicion, se agrega el control pendiente del aux
								registro.put("titulo", titulomemaux);
								registro.put("Ncontrol", posicion);
								registro.put("numero", serialmemaux);
								registro.put("tipo", "control remoto");
								registro.put("estado", "agregado");
								
								// The pending control is removed from both tables before the
								// insert, so the serial does not end up twice in memoria.
								bdmemoria.delete(memoriaaux, "numero='"+serialmemaux+"'", null);
								bdmemoria.delete(memoria, "numero='"+serialmemaux+"'", null);
								//llenar campos
								bdmemoria.insert(memoria, null, registro);
						}
					}
					else{
						if(encontrol_Pos_en_mem==true){
							Log.d("*MKJ*", "encontrol_grabar=false pero encontrol_Pos=true ");
							Log.d("*MKJ*","Ncontrol="+posicion);
							
							// Without a real serial, the row stores "0.0.0.0.0.<pos>", for example
							// "0.0.0.0.0.7" for position 7.
							if(serial.startsWith("0.0.0.0.0.") || serial=="")registro.put("numero","0.0.0.0.0."+posicion); //es control remoto sin serial
							else registro.put("numero",serial);
							
							registro.put("estado", "agregado");
							
							bdmemoria.update(memoria, registro, "Ncontrol='"+posicion+"'", null);
							bdmemoria.delete(memoriaaux, "numero='"+usuariomemaux+"'", null);
						} 
						//no existe control pendiente por agregar,crear el control con posicion y con serial
						else if(encontrol_Pos_en_mem==false){
							Log.d("*MKJ*", "no exite control pendiente por agregar ni un Ncontrol igual");
							
							// With no pending control and a free position, a new row is created,
							// titled "CONTROL n" or "CONTROL n sin serial".
							registro.put("Ncontrol", posicion);
							
							//guardar todo el serial de control remoto de tenerlo
							if(serial.startsWith("0.0.0.0.0.") || serial=="" ){
								registro.put("titulo","CONTROL "+posicion+" sin serial");
								registro.put("numero","0.0.0.0.0."+posicion);
							}
							else{/*tiene serial,este lugar seria el comun para meter un nuevo control*/
								registro.put("titulo","CONTROL "+posicion);
								registro.put("numero",serial);
							}
							
							registro.put("tipo","control remoto");
							registro.put("estado","agregado");
							
							//llenar campos
							bdmemoria.insert(memoria, null, registro);
							Log.d("*MKJ*", "Agregado desde cero:");
						}
					}
					//poner en el modulo que se hizo un cambio en la memoria
					registro.clear();
					registro.put("actualizar","SI");
					bdmemoria.update("modulos",registro,"seleccion='true'",null);
					fila.close();
					admin1.close();
					bdmemoria.close();
					
				}catch(Exception e) { Log.e("*MKJ*","ERROR enviar_control_al_SQLmemorias"); Log.e("*MKJ*","e:"+e); e.printStackTrace(); }
				break;
			}//case grabar control 
			
			case "MEMORIA CONTROL":{
				try{
					Log.e("*MKJ*", "MEMORIA CONTROL");
					
					estadobuscado="confirmar agregar control";
					fila = bdmemoria.rawQuery("select * from "+memoriaaux+" where estado='"+estadobuscado+"'", null);
					if(fila.moveToFirst()==true){
						Log.e("*MKJ*", "existe un control con el estado confirmar agregar control");
						
						encontrol_grabar_en_aux=true;
						Idmemoria=fila.getString(fila.getColumnIndex("IDmem"));
						titulomemaux=fila.getString(fila.getColumnIndex("titulo"));
						serialmemaux=fila.getString(fila.getColumnIndex("numero"));
						tipo=fila.getString(fila.getColumnIndex("tipo"));
						estado=fila.getString(fila.getColumnIndex("estado"));
						Ncontrol=fila.getString(fila.getColumnIndex("Ncontrol"));
					}
					// Looks the received serial up in memoria. Its stored position is kept in
					// numeromemser.
					fila = bdmemoria.rawQuery("select * from "+memoria+" where numero='"+serial+"'", null);//buscamos en mem el serial
					if(fila.moveToFirst()==true){
						Log.d("*MKJ*", "Existe un control con serial igual en memoria");
						
						encontrol_serial_en_mem=true;
						
						Idmemoria=fila.getString(fila.getColumnIndex("IDmem"));
						titulo=fila.getString(fila.getColumnIndex("titulo"));
						fila.getString(fila.getColumnIndex("numero"));
						tipo=fila.getString(fila.getColumnIndex("tipo"));
						estado=fila.getString(fila.getColumnIndex("estado"));
						numeromemser=fila.getString(fila.getColumnIndex("Ncontrol"));
					}
					fila = bdmemoria.rawQuery("select * from "+memoria+" where Ncontrol='"+posicion+"'", null);//buscamos en mem la posicion
					if(fila.moveToFirst()==true){ 
						Log.e("*MKJ*", "Existe un control con Ncontrol igual en memoria");
						
						encontrol_Pos_en_mem=true;
						
						Idmemoria=fila.getString(fila.getColumnIndex("IDmem"));
						titulo=fila.getString(fila.getColumnIndex("titulo"));
						serialmempos=fila.getString(fila.getColumnIndex("numero"));
						tipo=fila.getString(fila.getColumnIndex("tipo"));
						estado=fila.getString(fila.getColumnIndex("estado"));
						Ncontrol=fila.getString(fila.getColumnIndex("Ncontrol"));
					}
					
					// The position check runs before the serial check on purpose. When the
					// position is held by a control with a different serial, that control is
					// suspended and loses its position first. The row with the received serial can
					// then take it.
					Log.i("*MKJ*","encontrol_serial_en_mem="+encontrol_serial_en_mem);
					Log.i("*MKJ*","encontrol_Pos_en_mem="+encontrol_Pos_en_mem);
					
					//Si encuentra la posicion se revisa su serial
					if(encontrol_Pos_en_mem==true){
						/*el control en esa posicion no tenia serial*/
						if(serialmempos.startsWith("0.0.0.0.0")){
							Log.i("*MKJ*", "serialmempos="+serialmempos);
							
							/*todo bien agregar serial al control*/
							// A report without a serial leaves the placeholder in place.
							registro.put("estado", "agregado");
							if(!serial.equals(""))registro.put("numero", serial);
							bdmemoria.update(memoria, registro, "Ncontrol='"+posicion+"'", null);
							Log.d("*MKJ*", "modificado serial:"+serial+ " cuando Ncontrol:"+posicion);
						}else {
							if(serial.equals(serialmempos)){
								Log.i("*MKJ*","serial("+serial+") = serialmempos("+serialmempos+")");
								registro.put("numero",serial);
								registro.put("Ncontrol",posicion);
								registro.put("estado", "agregado");
								
								bdmemoria.update(memoria, registro, "Ncontrol='"+posicion+"'", null);
							}
							else {//El control tiene serial y no es igual al que llego por el SMJ
								Log.i("*MKJ*","serial("+serial+") != serialmempos("+serialmempos+")");
								
								registro.put("estado", "suspendido");
								registro.put("Ncontrol", "");
								bdmemoria.update(memoria, registro, "Ncontrol='"+posicion+"'", null);
								
								// Clearing the flag makes the slot count as free for the insert
								// decision further down.
								encontrol_Pos_en_mem=false;
							}
						}	
					}
					// The row with this serial moves to the reported position in both sub-cases.
					if(encontrol_serial_en_mem==true){
						if(posicion.equals(numeromemser)){
							Log.i("*MKJ*","posicion("+posicion+") == numeromemser("+numeromemser+")");
							
							/*todo bien agregar serial al control*/
							registro.put("estado", "agregado");
							registro.put("Ncontrol", posicion);
							bdmemoria.update(memoria, registro,"numero='"+serial+"'",null);
							Log.d("*MKJ*", "modificado Ncontrol:"+posicion+" con numero:"+serial);
							
						}
						else{
							Log.i("*MKJ*","posicion("+posicion+") != numeromemser("+numeromemser+")");
							
							registro.put("estado", "agregado");
							registro.put("Ncontrol", posicion);
							bdmemoria.update(memoria, registro, "numero='"+serial+"'", null);
						}
					}
					
					if(encontrol_Pos_en_mem==false && encontrol_serial_en_mem==false){
						Log.d("*MKJ*", "if ( !encontrol_Pos_en_mem && !encontrol_serial_en_mem)");
						if(encontrol_grabar_en_aux==false ){
							Log.e("*MKJ*", "no exite control pendiente por agregar ni un Ncontrol ni serial igual");

							registro.put("Ncontrol", posicion);
							
							//guardar todo el serial de control remoto de tenerlo
							if(serial.startsWith("0.0.0.0.0.") || serial=="" ){
								registro.put("titulo","CONTROL "+posicion+" sin serial");
								registro.put("numero","0.0.0.0.0."+posicion);
							}
							else{/*tiene serial,este lugar seria el comun para meter un nuevo control*/
								registro.put("titulo","CONTROL "+posicion);
								registro.put("numero",serial);
							}
							
							registro.put("tipo","control remoto");
							registro.put("estado","agregado");
							
							//llenar campos
							bdmemoria.insert(memoria, null, registro);
							Log.d("*MKJ*", "Agregado desde cero:");
						}
						else {
							/*el control pendiente del aux se graba con la posicion y el serial recibidos*/
							registro.put("titulo", titulomemaux);
							registro.put("Ncontrol", posicion);
							registro.put("numero", serial);
							registro.put("tipo", "control remoto");
							registro.put("estado", "agregado");
							
							// The pending control is stored with the received serial in place of
							// its aux serial.
							bdmemoria.delete(memoriaaux, "numero='"+serialmemaux+"'", null);
							bdmemoria.delete(memoria, "numero='"+serialmemaux+"'", null);
							bdmemoria.insert(memoria, null, registro);
						}
					}
					
					/*poner en el modulo que se hizo un cambio en la memoria*/
					registro.clear();
					registro.put("actualizar","SI");
					bdmemoria.update("modulos",registro,"seleccion='true'",null);
					
					fila.close();
					admin1.close();
					bdmemoria.close();
				} catch(Exception e) { Log.e("*MKJ*","ERROR enviar_control_al_SQLmemorias"); Log.e("*MKJ*","e:"+e); e.printStackTrace(); }
				break;
			}//case agregar control
			
			case "BORRAR CONTROL":{
				/*Existe un control con estado borrar*/
				estadobuscado="confirmar borrar control";
				String estadosuspencion="confirmar suspender control";
				
				// SQLite accepts == as equality, so both pending states are matched.
				fila = bdmemoria.rawQuery("select * from "+memoriaaux+" where estado='"+estadobuscado+"'"+"or estado=='"+estadosuspencion+"'", null);
				/*si lo encontro*/	
				if(fila.moveToFirst()==true){ 
					Idmemoria=fila.getString(fila.getColumnIndex("IDmem"));
					titulomemaux=fila.getString(fila.getColumnIndex("titulo"));
					usuariomemaux=fila.getString(fila.getColumnIndex("numero"));
					tipo=fila.getString(fila.getColumnIndex("tipo"));
					estadomempos=fila.getString(fila.getColumnIndex("estado"));
					
					registro.put("titulo", titulomemaux);
					registro.put("numero", usuariomemaux);
					registro.put("tipo", tipo);
					registro.put("Ncontrol", posicion);
					
					/*Verificar estado*/	
					switch(estadomempos){
					
					// Confirmed deletion removes the control from both tables.
					case "confirmar borrar control":{
						bdmemoria.delete(memoria, "numero='"+usuariomemaux+"'", null);
						bdmemoria.delete(memoriaaux,"numero='"+usuariomemaux+"'", null);
						break;
					}
					
					// Confirmed suspension updates the existing memoria row or creates one, and
					// drops the aux row either way.
					case "confirmar suspender control":{
						registro.put("estado","suspendido");
						registro.put("Ncontrol","");
						
						Log.d("*MKJ*","Id: "+Idmemoria+" titulo: "+titulomemaux+" usuario: "+usuariomemaux+" tipo: "+tipo+" estado: "+estadomemaux); 
						
						/*buscar en la base de datos PARA MEMORIA SIN POSICION*/
						fila = bdmemoria.rawQuery("select * from "+memoria+" where numero='"+usuariomemaux+"'", null);
						if(fila.moveToFirst()==true){
							
							bdmemoria.update(memoria,registro,"numero='"+usuariomemaux+"'",null);
							bdmemoria.delete(memoriaaux, "numero='"+usuariomemaux+"'", null);
						}
						else{
							bdmemoria.insert(memoria, null, registro);
							bdmemoria.delete(memoriaaux, "numero='"+usuariomemaux+"'", null);	
							Log.d("*MKJ*", "Suspendido: "+titulomemaux+ " control: "+usuariomemaux+" Numero del control: "+posicion);
							break;
						}
						break;
					}
					
					default:{
						bdmemoria.insert(memoria, null, registro);
					}
					}
					
					Log.d("*MKJ*", "Agregado: "+titulomemaux+ " control: "+usuariomemaux+" Numero del control: "+posicion);		
				} 
				
				/*poner en el modulo que se hizo un cambio en la memoria*/
				registro.clear();
				registro.put("actualizar","SI");
				bdmemoria.update("modulos",registro,"seleccion='true'",null);
				
				fila.close();
				admin1.close();
				bdmemoria.close();
				break;
			}//case borrar control
			
			case "ERROR CONTROL":{
				Log.d("*MKJ*", "Entrar en control ERROR");
				String estado1="confirmar agregar control";
				String estado3="confirmar borrar control";
				String estado4="confirmar suspender control";
				
				// Any pending control state, including an empty one, is resolved as suspended when
				// the module reports an error.
				fila = bdmemoria.rawQuery("select * from "+memoriaaux+" where estado='"+estado1+"'or estado==''"+"or estado=='"+estado3+"'or estado=='"+estado4+"'", null);
				/*si lo encontro*/	
				if(fila.moveToFirst()==true){ 
					Idmemoria=fila.getString(0);
					titulomemaux=fila.getString(1);
					usuariomemaux=fila.getString(2);
					tipo=fila.getString(3);
					estadomemaux=fila.getString(4);
					
					Log.d("*MKJ*","Idmemaux:"+Idmemoria);
					Log.d("*MKJ*","titulomemaux:"+titulomemaux);
					Log.d("*MKJ*","usuariomemaux:"+usuariomemaux);
					Log.d("*MKJ*","tipomemaux:"+tipo);
					Log.d("*MKJ*","estadomemaux:"+estadomemaux);
					
					registro.put("titulo", titulomemaux);
					registro.put("numero", usuariomemaux);
					registro.put("tipo", tipo);
					registro.put("Ncontrol", posicion);
					registro.put("estado","suspendido");
					// Ncontrol is put twice. ContentValues keeps the last value, so the suspended
					// row ends with an empty position.
					registro.put("Ncontrol", "");
					
					bdmemoria.update(memoria, registro,"numero='"+usuariomemaux+"'", null);
					
					bdmemoria.delete(memoriaaux,"numero='"+usuariomemaux+"'", null);
					
					Log.d("*MKJ*", "actualizo a: "+titulomemaux);
					
					/*poner en el modulo que se hizo un cambio en la memoria*/
					registro.clear();
					registro.put("actualizar","SI");
					bdmemoria.update("modulos",registro,"seleccion='true'",null);
				} 
				fila.close();
				admin1.close();
				bdmemoria.close();
				
				break;
			}
			}
			admin.close();
		}
	
	public void enviar_fecha_al_SQLhistorial(String ID, String fecha, String pos, String numero, String descripcion) {
		try{
			/* Crear o abrir tabla historial*/
			BasededatosSQL admin = new BasededatosSQL(this, null, null, 1);
			SQLiteDatabase bd = admin.getWritableDatabase();
			ContentValues registro = new ContentValues();
			
			/*buscar en la base de datos*/
			Cursor fila = bd.rawQuery("select * from "+historial+" where fecha='"+fecha+"'"+"and numero='"+numero+"'", null);
				
			// An event with the same fecha and numero goes only into historialaux. The current
			// batch is still counted for the paging check, and no duplicate is added to historial.
			if(fila.moveToNext()==true){
				Log.d("*MKJ*","ese evento en el historial ya existe");
				
				// los nuevos valores :
				registro.put("fecha",fecha);
				registro.put("pos",pos);
				registro.put("numero",numero);
				registro.put("descripcion",descripcion);
				
				bd.insert(historialaux, null,registro);
			}
			else{
				// los nuevos valores :
				registro.put("fecha",fecha);
				registro.put("pos",pos);
				registro.put("numero",numero);
				registro.put("descripcion",descripcion);
				bd.insert(historial, null,registro);
				// A new event goes to both tables, and the selected module is flagged for refresh.
				bd.insert(historialaux, null,registro);
				
				registro.clear();
				registro.put("actualizar","SI");
				bd.update("modulos",registro,"seleccion='true'",null);
			}
			
			admin.close();
			bd.close();
			fila.close();
			
		} catch(Exception e) { Log.e("*MKJ*","ERROR enviar_fecha_al_SQLhistorial"); Log.e("*MKJ*","e:"+e); e.printStackTrace(); }
	}
	
	//Crear copia del smj en el telefono
	public void Crear_copia_del_smj(String address,String body){
		/*abrir e iniciar base de datos*/
		BasededatosSQL admin = new BasededatosSQL(getApplicationContext(), null, null, 1);
		Cursor fila;
		SQLiteDatabase bdmodulos = admin.getWritableDatabase();
		
		try{
			/*buscar en el modulo seleccionado si esta activa la funcion de buzon de msj*/
			fila = bdmodulos.rawQuery("select Buzondemsj from modulos where seleccion='true'", null);
			if(fila.moveToFirst()==true){
				// A copy is written to the sent box only when the selected module has Buzondemsj
				// set to "1".
				String buzon=fila.getString(fila.getColumnIndex("Buzondemsj"));
				/*si esta seleccionado ingresar el sms como enviado a buzon*/	
				if(buzon.equals("1")){
					ContentValues values = new ContentValues();
					values.put("address", address);
					values.put("body", body);
					getContentResolver().insert(Uri.parse("content://sms/sent"), values);
				}
			}
			
			fila.close();
			bdmodulos.close();
			admin.close();

		}catch (Exception e){Log.d("*MKJ*","Error abriendo base de datos para buzon de msj"); e.printStackTrace();}
	}
		
	public void enviarSMJ(String phoneNo, String clave, String comando) {
	if (phoneNo.length()>0) {
		try {
			SmsManager smsManager = SmsManager.getDefault();
			// Every outgoing command is prefixed with "CLAVE <key> ". An empty number sends
			// nothing.
			smsManager.sendTextMessage(phoneNo, null, "CLAVE "+clave+" "+ comando, null, null);
			
			// The copy stored on the phone masks the key as xxxx.
			Crear_copia_del_smj(phoneNo, "CLAVE xxxx "+comando);
		} catch (Exception e) { e.printStackTrace(); }
	}
	}
}
