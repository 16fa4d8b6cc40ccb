package net.vallara.autopilot.core.occasion;

import java.util.List;

import g.a.a.f_2;
import net.vallara.autopilot.core.OccasionActionImpl;
import net.vallara.autopilot.core.module.Service;

/**
 * Service that supplies the occasion actions for a trigger key and records the handled ones.
 */
public abstract class OccasionActionProvider extends Service {
    public abstract List<OccasionActionImpl> getOccasionActions(String triggerKey, int occasionType);

    public abstract void handleAction(OccasionActionImpl action);

    public abstract void setListener(f_2 listener);
}
