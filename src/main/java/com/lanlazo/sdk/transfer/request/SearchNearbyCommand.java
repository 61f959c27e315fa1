/*
 * Command that builds a SearchNearbyTask from the stored history ids with a false flag.
 */
package com.lanlazo.sdk.transfer.request;

import com.lanlazo.paprika.transfer.BaseTask;
import com.lanlazo.paprika.transfer.SearchNearbyTask;
import com.lanlazo.sdk.transfer.progress.TaskController;

import org.jetbrains.annotations.Nullable;

public final class SearchNearbyCommand extends TaskController {
    public enum SearchNearbyParam {
        Type,
        HistoryIds
    }
    @Nullable
    @Override
    public BaseTask createTask() {
        // HistoryIds is read without a hasParam check, and the Type entry is not read.
        return new SearchNearbyTask(context, (String[]) getParam(SearchNearbyParam.HistoryIds.name()), false);
    }
}
