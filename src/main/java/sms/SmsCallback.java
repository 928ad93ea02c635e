package sms;

/**
 * What SmsSender tells the one who sends: cancel() before the text goes out (it must call
 * SmsSender.proceed), then onSendStarted() when it was sent or onSendStopped() when not.
 */
public interface SmsCallback {

	public void cancel();

	public void onSendStarted();

	public void onSendStopped();
}
