package box;

/**
 * Plain data holder whose public fields are set by callers.
 */
final class Message
{

    public String number;
    public String text;
    public int startIndex;
    public int length;
    public boolean flag;

    Message()
    {
    }
}
