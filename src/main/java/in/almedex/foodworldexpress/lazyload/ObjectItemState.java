/*
 * Pairs an item index with a state string; itemId is package-private.
 */
package in.almedex.foodworldexpress.lazyload;

public class ObjectItemState{
    int itemId;
    public String state;

    public ObjectItemState(int itemId, String state) {
        this.itemId = itemId;
        this.state = state;
    }
}
