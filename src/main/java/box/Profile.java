/*
 * Plain mutable record of public fields, with no behaviour beyond default construction.
 */
package box;

final class Profile
{

    public String name;
    public String value;
    public byte kind;
    public int size;
    public int id;
    public int depth;

    Profile()
    {
    }
}
