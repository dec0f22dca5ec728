package sellatix.version;

import java.util.Date;

/**
 * Build data read from a jar's manifest.
 */
public interface IBuildInformation {
    String getSourceType();

    long getTimeStamp();

    Date getDate();

    String getBranchPath();

    Ngrp getNgrp();
}
