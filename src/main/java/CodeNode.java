/**
 * Node stored in a NodeTable
 */
public final class CodeNode {

    public final int index;
    public short[] symbols;
    public short depth;
    public CodeNode next;

    /**
     * Keeps the given array reference; depth stays zero and next stays null here.
     */
    public CodeNode(int index, short[] symbols) {
        this.index = index;
        this.symbols = symbols;
    }

}
