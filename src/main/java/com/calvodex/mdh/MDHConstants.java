package com.calvodex.mdh;

/**
 * Constants of the multi-helpdesk (MDH) setup.
 */
public class MDHConstants {

    /**
     * The size of a helpdesk's key-range block: each helpdesk generates its primary keys from blocks of this many
     * values (ESMSequenceConfig START_SEQUENCE..END_SEQUENCE); the default helpdesk starts with 1..this value.
     */
    public static final Long MAX_NO_OF_ROWS_PER_HELPDESK = 10000000000000L;

    private MDHConstants() {
    }
}
