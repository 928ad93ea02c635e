/*
 * Plain mutable record of public fields, read and written directly by other classes.
 */
package box;

final class Message
{

    public String name;
    public String text;
    public int id;
    public int length;
    public boolean bundled;

    Message()
    {
    }
}
