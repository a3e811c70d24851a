/*
 * Callback that receives the sender address and body of each incoming SMS.
 */
package dorlevo;

public interface OnSMSListner
{
	public void HandleSMS(String address, String msgbody);
}
