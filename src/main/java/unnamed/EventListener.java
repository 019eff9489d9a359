/*
 * Callback interface through which a menu reports each raw key it receives, and each action code
 * it fires with that action's argument.
 */
package unnamed;

public interface EventListener
{	
		
	public void onMenuEvent(int id, Menu m);	
	public void onEvent(int id, Object arg);


	
}
