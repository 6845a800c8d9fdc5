package dorrerix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.StringTokenizer;

/**
 * <p>
 * this class reloads the configuration file when it changes and closes
 * stopped or idle clients of our client holder
 * </p>
 */

public final class ConfigWatcher extends Thread{
	public ConfigWatcher(){
		// At startup we load the configuration
		loadConfig(Config.configPath);
	}
	private long lastModified=0;
	private long lastLoadedModified=0;
	
	@Override
	public final void run(){
		while(true){
			
			try {
				loadConfig(Config.configPath);
			}  catch (Exception e) {}
			
			try {
				boolean ramclean=false;
				for(int i=0;i<Config.clients.length;i++){
					if(Config.clients[i]!=null){
						try {
							if (!Config.clients[i].running || (System.currentTimeMillis() - Config.clients[i].lastActivity) > Config.normalTimeout && Config.clients[i].stage==1 || (System.currentTimeMillis() - Config.clients[i].lastActivity) > Config.mode2Timeout && Config.clients[i].stage==2 ) {
								Config.clients[i].stop();
								try {
									Config.clients[i].socket.close();
								}  catch (Exception e) {}
								Config.clients[i]=null;
								ramclean=true;
							}
						}  catch (Exception e) {}
						
						// send a Keep Alive
						if(Config.clients[i]!=null && Config.clients[i].greeted==true){
							Config.clients[i].sendFrame(false,true);
						}
					}
				}
				// if we cleaned any client object ,we do a manual ram cleaning
				if(ramclean) System.gc();
			}  catch (Exception e) {}
			
			try {
				sleep(5000);
			}  catch (Exception e) {}
		}
	}
	
	/**
	 * method to load the config according to it's path {@code String path}
	 * @param path
	 */
	private void loadConfig(String path){
		File F = new File(path);
		if(F.exists()) {
			lastModified = F.lastModified();
			if(lastModified!=lastLoadedModified){
				lastLoadedModified = lastModified;
				String LIGNE="";
				System.out.println("File Modified at "+lastModified);
				try{
					FileReader in = new FileReader(F);
					BufferedReader br = new BufferedReader(in);
					LIGNE=br.readLine();
					while(LIGNE!=null){
						
						parseLine(LIGNE);
						
						LIGNE=br.readLine();
					}
					in.close();
					
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * a method to Parse a config line{@code String ligne}
	 * 
	 * this method takes the config line and analyse it create the correspending config to our {@code Config} Class
	 * @param ligne
	 */
	private void parseLine(String ligne){
		// this method take the line from config file and analyse it
		try {
			if(!ligne.startsWith("#") && ligne.length()>1){
				StringTokenizer st = new StringTokenizer(ligne,"=", false);
				String pr = st.nextToken();
				// the value runs to the end of the line, '=' included
				String val = ligne.substring(ligne.indexOf(st.nextToken(), pr.length()));
				if(val.equals("\"\"")) val="";
				applyProperty(pr, val);
				// secret values are not written to the log
				boolean secret = pr.equals("DataBasePassword") || pr.equals("MQTT_PASS") || pr.equals("APIKey") || pr.equals("APIKey2");
				System.out.println("prop="+pr+" value="+(secret ? "****" : val));
			}
		} catch (Exception e) {
			System.out.println("Error in parsing Config File!");
		}
	}
	
	/**
	 * a method to apply config line for the Config Class 
	 * @param pr is the property key
	 * @param Val is the property value
	 */
	private static void applyProperty(String pr,String Val){
		// selecting and applying config
		if(pr.equals("DataBaseDriver")) Config.dbDriver=Val;
		if(pr.equals("DataBaseUrl")) Config.dbUrl=Val.replace("*", "=");
		if(pr.equals("DataBaseUserName")) Config.dbUser=Val;
		if(pr.equals("DataBasePassword")) Config.dbPassword=Val;
		if(pr.equals("ServerPort")) Config.serverPort=Integer.parseInt(Val);
		if(pr.equals("Mode1Prefix")) Config.mode1Prefix=Val;
		if(pr.equals("Mode2Prefix")) Config.mode2Prefix=Val;
		if(pr.equals("NomrmalModeTimeOut")) Config.normalTimeout=Integer.parseInt(Val);
		if(pr.equals("Mode2TimeOut")) Config.mode2Timeout=Integer.parseInt(Val);
		if(pr.equals("Debug")) Config.debug = Val.equals("true");
		if(pr.equals("APIKey")) Config.apiKey = Val;
		if(pr.equals("APIKey2")) Config.apiKey2 = Val;
		if(pr.equals("APPEND_ID_RESPONSE")) Config.appendIdResponse = Val.equals("true");
		if(pr.equals("kafka_url")) Config.kafkaUrl = Val ;
		if(pr.equals("MQTT_BROKER")) { 
			Config.mqttBroker = Val ;
			Config.mqttEnabled = true ;
		}
		if(pr.equals("MQTT_USER")) Config.mqttUser = Val ;
		if(pr.equals("MQTT_PASS")) Config.mqttPass = Val ;
		if(pr.equals("MQTT_ID"))   Config.mqttClientId = Val ;
		if(pr.equals("MQTT_TOPIC")) Config.mqttTopic = Val ;
		if(pr.equals("TX_TAG")) Config.txTag = Val ;
	}
	
}
