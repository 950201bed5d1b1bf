/*
 * An option that pairs an integer key with a text resource id. Two items match when both are IdKey
 * and their keys are equal, whatever their values, and the displayed text is looked up from value.
 */
package unnamed;

public class IdKey implements OptionItem {
	public int key;
    public int value;
    
    public IdKey(int key, int value) {
        this.key = key;
        this.value = value;
    }
    
    public final boolean matches(OptionItem o) {
    	if (o instanceof IdKey) {
        	if (this.key == ((IdKey) o).getKey())
        		return true;
        } 
    	return false;
    }
    
	public final int getKey() {return key;}
	
    public final String toString() {return TextResources.lookupDefault(value);}
}
