package fi.telberix.tavi.data.sqlite;

import android.provider.BaseColumns;

/**
 * Names of the campaign table and its columns, shared by every query in the campaign DAO so that
 * all of them agree on the schema.
 */
public final class SQLiteCampaignContract {

    /* Inner classes that define the table contents */
    public static abstract class CampaignEntry implements BaseColumns {
        public static final String TABLE_NAME = "campaign";
        public static final String COLUMN_NAME_COMPONENT = "component";
        public static final String COLUMN_NAME_CAMPAIGN_ID = "campaign_id";
        public static final String COLUMN_NAME_OBJECT = "object";
        // Null column hack for inserts
        public static final String COLUMN_NAME_NULLABLE = "NULLHACK";
    }
}
