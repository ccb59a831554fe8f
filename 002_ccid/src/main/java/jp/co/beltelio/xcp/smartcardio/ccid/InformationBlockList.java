/*
 * Keeps InformationBlocks in the order they were added and joins their INF fields into one byte
 * array, with the head block's bytes first.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class InformationBlockList implements Iterable{
    ArrayList blocks;
    
    public InformationBlockList() {
        blocks = new ArrayList();
    }
    
    public Iterator iterator() {
        return blocks.iterator();
    }
    
    public void add(InformationBlock block) {
        blocks.add(block);
    }
    
    public InformationBlock get(int index) {
        return (InformationBlock) blocks.get(index);
    }
    
    /**
     * Both head and tail go through ArrayList.get, so on an empty list they throw
     * IndexOutOfBoundsException; check isEmpty first.
     */
    public InformationBlock head() {
        return get(0);
    }
    
    public InformationBlock tail() {
        return get(size() - 1);
    }
    
    public boolean isEmpty() {
        return blocks.isEmpty();
    }
    
    public int size() {
        return blocks.size();
    }
    
    /**
     * An empty list yields a zero-length array.
     */
    public byte[] getINFBytes() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for (Iterator iterator = iterator(); iterator.hasNext();) {
            InformationBlock b = (InformationBlock) iterator.next();
            byte[] inf = b.getINF();
            os.write(inf, 0, inf.length);
        }
        // ByteArrayOutputStream.close has no effect, so the catch only routes any IOException to
        // Utility.warning.
        try {
            os.close();
        } catch (IOException e) {
            Utility.warning(e + " was thrown, but it was ignored.");
        }
        return os.toByteArray();
    }
}
