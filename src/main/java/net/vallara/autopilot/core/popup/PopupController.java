/*
 * Service contract for a popup that can be switched on or off and shown on demand.
 */
package net.vallara.autopilot.core.popup;

import net.vallara.autopilot.core.module.Service;

public abstract class PopupController extends Service {

    public abstract void setEnabled(boolean enabled);

    public abstract void showPopup();

}
