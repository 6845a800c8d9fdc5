/*
 * Swing window that shows the server's standard output in a scrolling text area, then starts the
 * server from its constructor.
 */
package dorrerix;

import java.awt.EventQueue;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

public class serverFrame extends JFrame {

	
	private JScrollPane scrollPane = new JScrollPane();
	private JTextArea logArea = new JTextArea();
	
	
	
	
	public serverFrame(String arg[]) {
		
		// With a null layout the scroll pane only shows because setBounds places it explicitly.
		getContentPane().setLayout(null);
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		logArea.setColumns(20);
		logArea.setRows(5);
		scrollPane.setViewportView(logArea);
		getContentPane().add(scrollPane);
		scrollPane.setBounds(10, 10, 450, 350);
		pack();
		setSize(500, 400);
		// what the server prints goes to the console and to the log area
		PrintStream console = System.out;
		// Both write methods end in the array form, which copies each chunk to the original
		// console and appends it to the text area; autoflush is on.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) {
				console.write(b, off, len);
				logArea.append(new String(b, off, len));
			}
		}, true));
		// Runs on the event dispatch thread and returns once the listener thread is started, so
		// the window can then be shown.
		Main.main(arg);
		
	}
	
	public static void main(String arg[]) {
		 EventQueue.invokeLater(new Runnable() {
	            public void run() {
	                new serverFrame(arg).setVisible(true);
	            }
	        });
	}

}
