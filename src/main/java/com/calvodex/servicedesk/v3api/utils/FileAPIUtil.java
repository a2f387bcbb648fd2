package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Files of the v3 API that belong to no record.
 */
public class FileAPIUtil {

    /**
     * The path of a miscellaneous file's download: "/api/v3/files/<id>/_download". A GET of it with a "key"
     * parameter is authorised by the key, without a signed-in session.
     */
    public static final Pattern MISCELLANEOUS_FILE_URL_PATTERN = Pattern.compile("/api/v3/files/[0-9]+/_download");

    private static final FileAPIUtil INSTANCE = new FileAPIUtil();

    private FileAPIUtil() {
    }

    public static FileAPIUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps a copy of the file as a miscellaneous file of the module (MiscellaneousFile, the copy under
     * files/misc/<id> of the server home) until the expiry time; a private file is downloaded only by signed-in
     * users. The result's data is {"id", "name", "expiry_time"}.
     */
    public APIResult uploadFile(File file, String module, Long userId, long expiryTime, boolean isNonLoginAccess) throws Exception {
        return upload(file, module, userId, expiryTime, !isNonLoginAccess);
    }

    /**
     * As uploadFile, for a download without a signed-in session: the result's data also has the "key" a
     * download must give.
     */
    public APIResult uploadFileAndGetNonLoginBasedToken(File file, String module, Long userId, long expiryTime) throws Exception {
        return upload(file, module, userId, expiryTime, false);
    }

    private APIResult upload(File file, String module, Long userId, long expiryTime, boolean isPrivate) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("MiscellaneousFile");
        row.set("NAME", file.getName());
        row.set("MODULE", module);
        row.set("OWNERID", userId);
        row.set("EXPIRYTIME", expiryTime);
        row.set("ISPRIVATE", isPrivate);
        String accessKey = isPrivate ? null : UUID.randomUUID().toString().replace("-", "");
        row.set("ACCESSKEY", accessKey);
        dataObject.addRow(row);
        dataObject = DataAccessUtil.getInstance().add(dataObject);
        Row added = dataObject.getRow("MiscellaneousFile");
        Long fileId = added.getLong("FILEID");
        File folder = new File(ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "files" + File.separator + "misc" + File.separator + fileId);
        folder.mkdirs();
        File target = new File(folder, file.getName());
        Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        added.set("FILEPATH", target.getAbsolutePath());
        dataObject.updateRow(added);
        DataAccessUtil.getInstance().update(dataObject);
        JSONObject data = new JSONObject();
        data.put("id", String.valueOf(fileId));
        data.put("name", file.getName());
        data.put("expiry_time", expiryTime);
        if (accessKey != null) {
            data.put("key", accessKey);
        }
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("file");
        response.setData(data);
        return new APIResult(response);
    }
}
