package unnamed;

/**
 * Plain holder for a message's type code, title, summary and link, with no behaviour of its own.
 */
public class MessageMeta
{
    public int type;
    public String title;
    public String summary;
    public String link;
}
