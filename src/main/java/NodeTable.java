/**
 * Table of code nodes
 */
public final class NodeTable {

    CodeNode[] slots;
    final int capacity;
    int count;
    final boolean isPow2;

    public NodeTable() {
        this(75);
    }

    private NodeTable(int capacity) {
        int n = 1;
        // Doubles n up to 4096, the first power of two not below 2730, so isPow2 is false.
        while (2730 > n) {
            n <<= 1;
        }
        this.isPow2 = (n == 2730);
        this.slots = new CodeNode[2730];
        this.capacity = 75;
    }

}
