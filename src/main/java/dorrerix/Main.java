/*
 * Starts the server in a fixed order: an optional config path from the first argument, the config
 * watcher (whose constructor loads the file synchronously so later steps see its values), the
 * database connection, an optional MQTT client, then the socket listener. The database manager and
 * MQTT client live in static fields shared across the process.
 */
package dorrerix;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/**
 * <p>
 * this is the main Class of this server that holds the initialization
 * </p>
 */
public class Main {
	/**
	 * DatabaseManger object of our Database to execute query
	 */
	public static DatabaseManager database;
	
	/**
	 * MQTT
	 */
	public static MqttAsyncClient mqttClient ; 
	public static Boolean mqttConnected ;

	// **************************main**************************
	public static void main(String[] args) {
		
		System.out.println( "ALPHA GprsServer Version 0.3.1b" );
    	System.out.println( "Copyright (C) Example Systems.  All rights reserved." );
    	System.out.println( "see http://www.example-systems.example/ for details.\n" );
    	
		if(args.length>0) {
			Config.configPath = args[0];
			System.out.println("configPath="+Config.configPath);
		}
		ConfigWatcher conf = new ConfigWatcher();
		conf.start();
		database = new DatabaseManager();
		// Without a database the server does not start; it exits with status 0.
		if (database.connect(true) == false) {
			System.exit(0);
		}
		
		mqttConnected = false ;
		try {
			// Only true when the config file set MQTT_BROKER; any connection failure is caught
			// below and leaves mqttConnected false without stopping the server.
			if (Config.mqttEnabled) {
				System.out.println("Connecting to: " + Config.mqttBroker);
				mqttClient = new MqttAsyncClient(Config.mqttBroker, Config.mqttClientId) ;
		        MqttConnectOptions options = new MqttConnectOptions();
		        options.setCleanSession(true);
		        options.setUserName(Config.mqttUser);
				options.setPassword(Config.mqttPass.toCharArray());
				options.setAutomaticReconnect(true);
				IMqttToken token = mqttClient.connect(options);
		        token.waitForCompletion() ;
		        mqttClient.publish(Config.mqttTopic, "ws connection started..!".getBytes() , 0 , false) ;
		        System.out.println("Connected to MQTT.") ;
		        mqttConnected = true ;
			}
		} catch (Exception ee) {
			mqttConnected = false ;
			ee.printStackTrace() ;
		}
		
		// The listener thread starts itself, so main returns while it and the watcher keep
		// running.
		new ListenerThread();
		
	}

}
