package sdk.core.api;

/**
 * An action offered for an occasion trigger.
 */
public interface OccasionAction {

    String getActionKey();

    int getOccasionType();

    double getValue();
}
