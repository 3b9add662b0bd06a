/*
 * Connects MIDlet lifecycle calls to Engine: the first start registers this MIDlet and enters
 * state 1, later starts enter state 3, pause enters state 2, and destroy shuts the engine down.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RMIDlet extends MIDlet {

	public void startApp() throws MIDletStateChangeException {
		if (Engine.midlet == null) {
			Engine.midlet = this;
			Engine.setState(1);
		} else Engine.setState(3);
	}

	public void pauseApp() {
		Engine.setState(2);
		notifyPaused();
	}

	public void destroyApp(boolean removal) throws MIDletStateChangeException {
		Engine.shutdown();
	}
}
