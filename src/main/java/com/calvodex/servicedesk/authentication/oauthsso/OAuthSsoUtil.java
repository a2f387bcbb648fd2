/*
 * Lists the OAuth identity providers enabled for sign-in and reacts to web URL changes.
 * getLoginFeatures runs one read-only query across all portals that joins providers, their
 * features and optional images, then turns each provider row into a JSON object for the sign-in
 * page. handleAliasChanges only writes a fine-level log entry.
 */
package com.calvodex.servicedesk.authentication.oauthsso;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sign-in through OAuth identity providers (single sign-on).
 */
public class OAuthSsoUtil {

    private static final Logger LOGGER = Logger.getLogger(OAuthSsoUtil.class.getName());

    private OAuthSsoUtil() {
    }

    /**
     * The identity providers offered on the sign-in page, one JSON object each ({id, name, display_name, image_url}):
     * the OAuthProviders whose LOGIN feature (OAuthFeatures) is on, in id order.
     */
    public static List<JSONObject> getLoginFeatures() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("OAuthProviders"));
        // The inner join, together with the LOGIN and IS_ENABLED criteria, drops providers that
        // have no enabled LOGIN feature row.
        query.addJoin(new Join("OAuthProviders", "OAuthFeatures", new String[]{"PROVIDER_ID"}, new String[]{"PROVIDER_ID"}, Join.INNER_JOIN));
        // Left join, so a provider without an image row is still listed.
        query.addJoin(new Join("OAuthProviders", "OAuthProviderImages", new String[]{"PROVIDER_ID"}, new String[]{"PROVIDER_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("OAuthProviders", "*"));
        query.addSelectColumn(Column.getColumn("OAuthFeatures", "*"));
        query.addSelectColumn(Column.getColumn("OAuthProviderImages", "*"));
        query.setCriteria(new Criteria(Column.getColumn("OAuthFeatures", "FEATURE"), "LOGIN", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("OAuthFeatures", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL)));
        // Ascending PROVIDER_ID gives the list its id order.
        query.addSortColumn(new SortColumn(Column.getColumn("OAuthProviders", "PROVIDER_ID"), true));
        DataObject providers = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query);
        List<JSONObject> features = new ArrayList<>();
        Iterator<Row> rows = providers.getRows("OAuthProviders");
        while (rows.hasNext()) {
            Row provider = rows.next();
            // The image is looked up in the fetched DataObject by provider id rather than by a
            // second query; the result is null when the provider has none.
            Row image = providers.getRow("OAuthProviderImages", new Criteria(Column.getColumn("OAuthProviderImages", "PROVIDER_ID"), provider.get("PROVIDER_ID"), QueryConstants.EQUAL));
            // org.json's put removes the key for a null value, so a provider without an image has
            // no image_url key at all.
            features.add(new JSONObject().put("id", provider.get("PROVIDER_ID")).put("name", provider.get("NAME"))
                    .put("display_name", provider.get("DISPLAY_NAME")).put("image_url", image == null ? null : image.get("IMAGE_URL")));
        }
        return features;
    }

    /**
     * Brings the providers' settings in line with a changed web URL (alias). Without configured providers there is
     * nothing to change.
     */
    public static void handleAliasChanges() {
        // Nothing is updated here; the entry is logged only at FINE level.
        LOGGER.log(Level.FINE, "Web URL changed; no OAuth identity provider to update");
    }
}
