package sms;

/**
 * What SmsSender tells the one who sends: beforeSend() before the text goes out (it must call
 * SmsSender.proceed), then onSent() when it was sent or onNotSent() when not.
 */
public interface SmsCallback {

	public void beforeSend();

	public void onSent();

	public void onNotSent();
}
