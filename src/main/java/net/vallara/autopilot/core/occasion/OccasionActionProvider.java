package net.vallara.autopilot.core.occasion;

import java.util.List;

import g.a.a.f_2;
import net.vallara.autopilot.core.OccasionActionImpl;
import net.vallara.autopilot.core.module.Service;

/**
 * Service that supplies occasion actions for a topic id at a given rank.
 */
public abstract class OccasionActionProvider extends Service {
    public abstract List<OccasionActionImpl> getActions(String topicId, int rank);

    public abstract void setListener(f_2 listener);
}
