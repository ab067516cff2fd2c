/*
 * Runs the file and shared-link procedures through callable statements from BoxJDBCClassFactory on
 * one connection opened for the whole class with a fixed access token. upload writes bytes to a
 * new temporary file and calls UploadFile into folder 102, giving the new id. download calls
 * DownloadFile into a new path and returns the bytes written there. file selects columns of one
 * Files row, and error returns the message of a statement expected to fail. Tests chain these
 * helpers: upload, then read back size, parent, name, content or shared link; others check
 * procedure metadata and argument checks.
 */
package cdata.jdbc.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file and shared-link procedures through the driver, against the Box stand-in that .ci/run
 * starts on 127.0.0.1:8765 (or at the box.host system property). Uploads go to folder 102 under
 * names of their own.
 */
public class BoxProceduresTest {

    private static final BoxJDBCClassFactory factory = new BoxJDBCClassFactory();
    /**
     * Shared by every test, so tests upload files of their own rather than change shared ones.
     */
    private static BoxConnection conn;

    /**
     * A new folder for each test, removed after it, so local upload and download files never
     * collide between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void connect() throws Exception {
        LorvaNia.BoxStandIn.useShared();
        // useShared runs before the connection is opened.
        conn = (BoxConnection) DriverManager.getConnection("jdbc:box:OAuthAccessToken=stub-token-ada");
    }

    private File newFile(byte[] content) throws Exception {
        // nanoTime makes each upload's file name one not used before, here or in folder 102.
        File file = new File(folder.getRoot(), "up-" + System.nanoTime() + ".bin");
        Files.write(file.toPath(), content);
        return file;
    }

    /** Uploads the bytes to folder 102 with {call UploadFile}; gives the new file's id. */
    private String upload(byte[] content) throws Exception {
        // Arguments are positional: the local path, then the target folder id.
        CallableStatement call = factory.createCallableStatement("{call UploadFile(?, ?)}", conn);
        call.setString(1, newFile(content).getPath());
        call.setString(2, "102");
        ResultSet rs = call.executeQuery();
        assertTrue(rs.next());
        // Success comes back as the text "true".
        assertEquals("true", rs.getString("Success"));
        return rs.getString("ID");
    }

    /** The file's bytes as DownloadFile writes them, its Success read as an OUT parameter. */
    private byte[] download(String id) throws Exception {
        File target = new File(folder.getRoot(), "down-" + System.nanoTime());
        // Named EXEC arguments are still bound by marker position; the third is the OUT parameter.
        CallableStatement call = factory.createCallableStatement("EXEC DownloadFile @FileID = ?, @DownloadTo = ?, @Success = ?", conn);
        call.setString(1, id);
        call.setString(2, target.getPath());
        // Registering the OUT parameter is what makes getString("Success") readable after execute.
        call.registerOutParameter(3, Types.VARCHAR);
        // execute returns true because the procedure also returns a result set.
        assertTrue(call.execute());
        assertEquals("true", call.getString("Success"));
        ResultSet rs = call.getResultSet();
        assertTrue(rs.next());
        assertEquals("true", rs.getString("Success"));
        return Files.readAllBytes(target.toPath());
    }

    private static ResultSet file(String columns, String id) throws Exception {
        // The column list is pasted into the SQL; only the id is bound.
        PreparedStatement select = factory.createPreparedStatement("SELECT " + columns + " FROM Files WHERE Id = ?", conn);
        select.setString(1, id);
        ResultSet rs = select.executeQuery();
        assertTrue(rs.next());
        return rs;
    }

    private static String error(String sql) {
        try {
            // A plain Statement accepts named arguments without the @ sign.
            factory.createStatement(conn).execute(sql);
        } catch (SQLException e) {
            return e.getMessage();
        }
        fail("no error: " + sql);
        return null;
    }

    @Test
    public void downloadFileWritesTheFilesBytes() throws Exception {
        assertEquals("Welcome to the Box stand-in.", new String(download("201"), StandardCharsets.UTF_8));
    }

    @Test
    public void downloadingAnUnknownFileGivesBoxsError() {
        // The message Box returns for an unknown id reaches the caller unchanged.
        assertEquals("Invalid value '999999'. 'file' with value '999999' not found",
                error("EXEC DownloadFile FileID = '999999', DownloadTo = 'never-written.bin'"));
    }

    @Test
    public void uploadFilePutsTheFileInTheFolder() throws Exception {
        // NUL, 0xFF, CR LF and a double dash are bytes that text or multipart handling could
        // alter; Size must still count all 7.
        String id = upload(new byte[]{0, 1, (byte) 0xFF, '\r', '\n', '-', '-'});
        ResultSet rs = file("Parent_Id, Size", id);
        assertEquals("102", rs.getString("Parent_Id"));
        assertEquals(7, rs.getInt("Size"));
    }

    @Test
    public void uploadFileVersionChangesTheContentAndTheName() throws Exception {
        String id = upload("first".getBytes(StandardCharsets.UTF_8));
        // The new name includes the id, so it is unique.
        String name = "renamed-" + id + ".txt";
        // Arguments: path of the new content, id of the existing file, new name.
        CallableStatement call = factory.createCallableStatement("{call UploadFileVersion(?, ?, ?)}", conn);
        call.setString(1, newFile("second".getBytes(StandardCharsets.UTF_8)).getPath());
        call.setString(2, id);
        call.setString(3, name);
        ResultSet rs = call.executeQuery();
        assertTrue(rs.next());
        // The same id comes back, so this is a new version rather than a new file.
        assertEquals(id, rs.getString("ID"));
        assertArrayEquals("second".getBytes(StandardCharsets.UTF_8), download(id));
        assertEquals(name, file("Name", id).getString(1));
    }

    @Test
    public void shareAnItemGivesTheLinkAndSetsItOnTheFile() throws Exception {
        String id = upload(new byte[]{1});
        // The password is fixed in the SQL text; only the item id is bound.
        CallableStatement call = factory.createCallableStatement("EXEC ShareAnItem @Item_ID = ?, @Password = 'secret'", conn);
        call.setString(1, id);
        ResultSet rs = call.executeQuery();
        assertTrue(rs.next());
        String url = rs.getString("Url");
        // The download URL keeps the .bin extension that newFile gives every upload.
        assertTrue(rs.getString("Download_Url").endsWith(".bin"));
        assertEquals("open", rs.getString("Effective_Access"));
        assertEquals("true", rs.getString("Is_Password_Enabled"));
        // A link just created has no downloads yet.
        assertEquals("0", rs.getString("Download_Count"));
        assertEquals("true", rs.getString("Success"));
        // The same link must also appear on the file's row in Files.
        assertEquals(url, file("Shared_Link_Url", id).getString(1));
    }

    @Test
    public void shareAnItemSharesTheFolderWhenNoFileHasTheId() throws Exception {
        // Folder 102 matches no file, so the folder is shared, and a folder link has no download
        // URL.
        ResultSet rs = factory.createStatement(conn).executeQuery("EXEC ShareAnItem Item_ID = '102', Access = 'collaborators'");
        assertTrue(rs.next());
        assertEquals("collaborators", rs.getString("Effective_Access"));
        assertNull(rs.getString("Download_Url"));
    }

    @Test
    public void theProceduresAndTheirParametersAreThoseTheScriptsDeclare() throws Exception {
        DatabaseMetaData meta = conn.getMetaData();
        List<String> names = new ArrayList<String>();
        // Null catalog and schema with "%" list every procedure; containsAll allows others in the
        // list as well.
        for (ResultSet rs = meta.getProcedures(null, null, "%"); rs.next(); ) {
            names.add(rs.getString("PROCEDURE_NAME"));
        }
        assertTrue(names.containsAll(java.util.Arrays.asList("DownloadFile", "UploadFile", "UploadFileVersion", "ShareAnItem",
                "GetOAuthAuthorizationURL", "GetOAuthAccessToken", "RefreshOAuthAccessToken")));
        List<String> columns = new ArrayList<String>();
        for (ResultSet rs = meta.getProcedureColumns(null, null, "DownloadFile", "%"); rs.next(); ) {
            // COLUMN_TYPE uses DatabaseMetaData constants: 1 is procedureColumnIn and 4 is
            // procedureColumnOut.
            columns.add(rs.getString("COLUMN_NAME") + ":" + rs.getInt("COLUMN_TYPE"));
        }
        // Parameters are listed in declared order.
        assertEquals("[FileID:1, DownloadTo:1, Success:4]", columns.toString());

        CallableStatement call = factory.createCallableStatement("EXEC DownloadFile @FileID = ?, @DownloadTo = ?, @Success = ?", conn);
        call.registerOutParameter(3, Types.VARCHAR);
        // The count and modes come from the three markers and the registered OUT parameter.
        ParameterMetaData params = call.getParameterMetaData();
        assertEquals(3, params.getParameterCount());
        assertEquals(ParameterMetaData.parameterModeIn, params.getParameterMode(1));
        assertEquals(ParameterMetaData.parameterModeOut, params.getParameterMode(3));
    }

    @Test
    public void anArgumentTheScriptDoesNotDeclareOrAMissingRequiredOneIsRefused() {
        // Both are refused by the driver's own check of the procedure's declared parameters.
        assertEquals("The procedure UploadFile has no parameter FileName.", error("EXEC UploadFile FileName = 'a.txt'"));
        assertEquals("The input OAuthRefreshToken is required.", error("EXEC RefreshOAuthAccessToken"));
    }
}
