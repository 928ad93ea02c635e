package box;

/**
 * Plain data holder whose public fields are set by callers.
 */
final class Profile
{

    public String name;
    public String value;
    public byte kind;
    public int width;
    public int height;
    public int depth;

    Profile()
    {
    }
}
