/*
 * Accepts TCP connections on the configured port and hands each socket to a ClientWorker kept in
 * the shared Config.clients array. The thread starts itself from its constructor, binds the server
 * socket, then loops forever: find a free slot, block on accept, start the worker, pause briefly.
 * Slots are also freed by ConfigWatcher, which nulls stopped or idle entries.
 */
package dorrerix;

import java.net.ServerSocket;

/**
 * <p>
 * this is the main listener for our connections sockets
 * </p>
 */
public final class ListenerThread extends Thread {
	
	/**
	 * creating Object of a ServerSocket
	 */
	private ServerSocket serverSocket;
	
	private long startTime= System.currentTimeMillis();
	
	private Thread listenerThread;
	
	public ListenerThread(){
		// Starting here means creating the object is enough to launch the accept loop; callers
		// never call start() themselves.
		this.start();
	}

	@Override
	public final void run() {
		System.out.println("start listenSocket...");
        
		try {
            this.serverSocket = new ServerSocket(Config.serverPort);
        } catch (Exception e) {
            System.out.println("Could not listen on port "+Config.serverPort);
            // A failed bind ends the whole process with status 0.
            System.exit(0);
        }       
		
		while (true){
            try {
            	
            	if (nextSlot >= Config.clients.length-1) {
            		nextSlot = 0;
            	}

            	// Picks the lowest index that is null or holds a stopped worker; a stopped worker
            	// is dropped so its slot is reused, and a full array sleeps 5 ms and rescans.
            	int slot = -1;
            	for (int i=0;i<Config.clients.length;i++) {
            		if (Config.clients[i]==null) {
            			slot = i;
            			break;
            		} else {
            			if(Config.clients[i].running == false){
            				connectionCount--;
            				Config.clients[i]=null;
            				slot = i;
            				break;
            			}
            		}
            	}
            	
            	if(slot==-1){
            		
            		try {
						Thread.sleep(5);
					} catch (Exception e1) {}
            	}else{
	            	nextSlot = slot;

	            	System.out.println( slot + "/" + Config.clients.length);
	            	Config.clients[slot] = new ClientWorker(serverSocket.accept());
	            	
	            	Config.clients[slot].start();
	            	System.out.println( slot + "/" + Config.clients.length + "start [ok]");
		            
					try {
						sleep(10);
					} catch (Exception e) {}
            	}
            
            } catch (Exception e) {
                System.out.println("Accept failed");
            }
        }
	}
	
	/**
	 * connectionCount count the connection
	 */
	public static int connectionCount = 0;
	private static int nextSlot = 0;
	static public long receivedChars = 0;
	
}
