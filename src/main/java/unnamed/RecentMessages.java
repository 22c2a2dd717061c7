/*
 * A process-wide instance holding 30 message slots and its creation time in epoch milliseconds.
 */
package unnamed;

public class RecentMessages {

	private static RecentMessages instance=null;
	private final int capacity=30;
	private String[] messages=new String[capacity];
	private long startTime=System.currentTimeMillis();
	private int count=0;
	
	private RecentMessages(){
	}
	
	public static RecentMessages getInstance(){
		if(instance==null)
			instance=new RecentMessages();
		return instance;
			
	}
	public long getStartTime(){
		return this.startTime;
	}
	
	public synchronized String[] getMessages(){
		// Returns a copy, so callers cannot change the stored array.
		return messages.clone();
	}
}
