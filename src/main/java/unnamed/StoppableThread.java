/*
 * A thread whose run loop can check the volatile stopped flag, which requestStop sets so the
 * running thread sees the change.
 */
package unnamed;

public class StoppableThread extends Thread {
	protected volatile boolean stopped;
	
	 public void requestStop(){
		 stopped = true;
	 };
}
