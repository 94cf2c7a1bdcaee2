/*
 * Carries a historical query's inputs: the storage directory, the time selection and the submodel
 * query. It also carries optional data about the current hour file, which pass 1 cannot read a
 * saved model from. Both file paths are stored in canonical form, so the query can compare them
 * with other canonical paths.
 */
package com.zenlavio.ms.storage.query;

import com.zenlavio.factfinder.model.time.HistoricalTime;
import com.zenlavio.factfinder.model.util.SubmodelQuery;
import com.zenlavio.util.DirUtils;
import com.zenlavio.util.MapToSet;
import com.zenlavio.util.io.XstreamSerializable;

import java.io.File;
import java.io.Serializable;
import java.util.Set;
import java.util.UUID;

public class TwoPassQueryParams implements XstreamSerializable
{
    public static final long serialVersionUID = 6173705062504691682L;
    public final File storageDir;
    public final HistoricalTime timeSelection;
    public final SubmodelQuery query;

    /**
     * Each current-hour field may be null, and pass 1 skips the null ones.
     */
    public final MapToSet<String, UUID> currentHourMachineId2SessionIds;
    public final Set<String> currentHourMachineIdsInView;
    public final Set<UUID> currentHourModelSessions;
    public final File currentHourFile;
    public final Serializable currentHourExtraSubmodelData;

    public TwoPassQueryParams(File storageDir, HistoricalTime timeSelection,
        SubmodelQuery query,
        MapToSet<String, UUID> currentHourMachineId2SessionIds,
        Set<UUID> currentHourModelSessions,
        Set<String> currentHourMachineIdsInView, File currentHourFile,
        Serializable currentHourExtraSubmodelData)
    {
        this.storageDir = storageDir == null ? null : DirUtils.safeCanonical(storageDir);
        this.timeSelection = timeSelection;
        this.query = query;
        this.currentHourMachineId2SessionIds = currentHourMachineId2SessionIds;
        this.currentHourModelSessions = currentHourModelSessions;
        this.currentHourMachineIdsInView = currentHourMachineIdsInView;
        // Kept canonical so it compares equal to a storage file's canonical path.
        this.currentHourFile = currentHourFile == null ? null : DirUtils.safeCanonical(currentHourFile);
        this.currentHourExtraSubmodelData = currentHourExtraSubmodelData;
    }

    /**
     * Leaves every current-hour input null, so the query reads only stored files and replays no
     * current hour file.
     */
    public TwoPassQueryParams(File storageDir, HistoricalTime timeSelection,
                              SubmodelQuery query)
    {
        this(storageDir, timeSelection, query, null, null, null, null, null);
    }
}
