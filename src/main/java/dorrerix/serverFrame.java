package dorrerix;

import java.awt.EventQueue;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

public class serverFrame extends JFrame {

	
	private JScrollPane scrollPane = new JScrollPane();
	private JTextArea logArea = new JTextArea();
	
	
	
	
	public serverFrame() {
		
		getContentPane().setLayout(null);
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		logArea.setColumns(20);
		logArea.setRows(5);
		scrollPane.setViewportView(logArea);
		getContentPane().add(scrollPane);
		scrollPane.setBounds(10, 10, 450, 350);
		pack();
		setSize(500, 400);
		new ListenerThread();
		
	}
	
	public static void main(String arg[]) {
		 EventQueue.invokeLater(new Runnable() {
	            public void run() {
	                new serverFrame().setVisible(true);
	            }
	        });
	}

}
