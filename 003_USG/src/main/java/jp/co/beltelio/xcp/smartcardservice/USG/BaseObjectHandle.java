/*
 * Base handle for an object stored on a card, holding the owning service, a tag, a name and a
 * mutable numeric id. getBytes fetches the object's content from the service by id and tag.
 * isHolder lets a service check, by object identity, that a handle belongs to it.
 */
package jp.co.beltelio.xcp.smartcardservice.USG;

import jp.co.beltelio.xcp.smartcardservice.ObjectHandle;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;

public class BaseObjectHandle implements ObjectHandle
{
    protected final BaseSmartcardService service;

    private final int tag;

    private final String name;

    private int id;

    protected BaseObjectHandle(BaseSmartcardService service, int id, int tag,
            String name)
            throws SmartCardException
    {
        this.service = service;
        this.tag = tag;
        this.name = name;
        this.id = id;
    }

    public boolean isHolder(BaseSmartcardService service)
    {
        if (this.service == service) return true;

        return false;
    }

    public byte[] getBytes() throws SmartCardException
    {
        return service.getCardObject(getId(), getTag());
    }

    /* (非 Javadoc)
     * @see jp.co.beltelio.xcp.smartcardservice.ObjectHandle#getName()
     */
    public String getName()
    {
        return name;
    }

    public int getTag()
    {
        return tag;
    }

    @Override
    public String toString()
    {
        return getClass().getName() + " name = " + getName() + " tag = "
                + Integer.toHexString(getTag());
    }

    /* (非 Javadoc)
     * @see jp.co.beltelio.xcp.smartcardservice.ObjectHandle#getObjectId()
     */
    public String getObjectId()
    {
        // Renders the id as four lowercase hex digits, padded with zeros; for example, id 26 gives
        // "001a". For ids above 0xFFFF, including negative ones, only the last four digits are
        // kept.
        String result = "0000" + Integer.toHexString(id);
        return result.substring(result.length() - 4);
    }

    public int getId()
    {
        return id;
    }

    /**
     * id is the only mutable field, so getObjectId and getBytes reflect any change made here.
     */
    public void setId(int id)
    {
        this.id = id;
    }

    public int getType()
    {
        return 3;
    }
}
