/*
 * Resolves one writable working directory for captured files and provides path-based lookup, read,
 * write and copy helpers on it, using DocumentFile objects. Below Android Q, the constructor
 * builds this directory from a folder under external storage named by R.string.capture_path. On Q
 * and later it uses the tree URI stored under "workingDirectoryUri", which the folder picker
 * started by requestTreeAccess or requestTreeAccessFromFragment supplies and handlePickResult
 * saves. Every resolve runs resolveWorkingDirectory and then findCommonFolders, which also locates
 * the Downloads folder and a second fixed-name download folder. Instance paths are slash-separated
 * and relative to the working directory, and writes go through openOutputStreamAt, which first
 * creates any missing folders.
 */
package com.tallazo.security.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.tallazo.security.device.SettingsPrefs;
import com.tallazo.security.fragment.BaseDeviceFragment;
import com.tallazo.security.ui.BitmapUtils;
import com.tallazo.security.ui.DebugTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;

import kr.co.hcncctv.surveillance.R;

// 보안영역 문서파일 처리 유틸리티
// 안드로이드 Q 이상의 버전에서는 SAF(Storage Access Framework) 접근통로를 사용하며
// SAF 접근권한은 사용자의 루트(External Storage) 디렉토리 지정에 의해 부여된것으로
// fromTreeUri() 함수로 접근되는 도큐멘트파일은 얻어진 사용자의 루트(External Storage) 이하에서만 위치 가능

public class SafStorageHelper {

    /**
     * Set by findCommonFolders only when the folder exists (below Q) or is listed under a readable
     * storage root; otherwise it stays null and getDownloadsFiles returns null.
     */
    private DocumentFile downloadsDirectory = null;
    private DocumentFile kakaoDownloadDirectory = null;
    /**
     * The root for every path-based method; while it is null they return null or false, or do
     * nothing.
     */
    private DocumentFile workingDirectory = null;
    private String basePath = null; //안드로이드 Q 이하, File IO 시 사용
    /**
     * A file: URI below Q; otherwise the picked tree URI, or the capture subfolder's URI when the
     * user picked the storage root itself.
     */
    private Uri workingUri = null;

    public SafStorageHelper(Context context) {
        SharedPreferences preferences = SettingsPrefs.getPreferences(context);
        String workingUriString = preferences.getString("workingDirectoryUri", null);
        // Below Q the capture folder is created directly with File IO and wrapped as a file: URI,
        // so no picker result is needed and any stored URI is ignored.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){ //안드로이드 Q 이하에서는 권한부여 없이 자유 접근 가능
            File cacheDirectory = Environment.getExternalStorageDirectory();
            if (cacheDirectory == null || !cacheDirectory.exists()) {
                Log.e("DS_SAF", "Failed to get external storage");
                return;
            }
            basePath = cacheDirectory.getAbsolutePath() + File.separator + context.getString(R.string.capture_path);
            File captureRoot = new File(basePath);
            if(!captureRoot.exists()) captureRoot.mkdirs();
            workingUri = Uri.fromFile(captureRoot);
        }
        else if(workingUriString != null) {
            // On Q and later nothing resolves until a folder has been picked once; with no stored
            // URI, workingUri stays null and both resolve steps return early.
            workingUri = Uri.parse(workingUriString);
        }
        // Order matters: findCommonFolders returns at once unless resolveWorkingDirectory has set
        // workingDirectory.
        resolveWorkingDirectory(context);
        findCommonFolders(context);
    }

    public static boolean isDocumentExisting(DocumentFile documentFile){
        if(documentFile == null) return false;
        return documentFile.exists();
    }
    private void findCommonFolders(Context context) {
        if (workingDirectory == null || workingUri == null ) return;

        String photoPath = context.getString(R.string.capture_path);

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File externalRoot = Environment.getExternalStorageDirectory();
            File downloadFile = new File(externalRoot.getAbsolutePath() + File.separator + Environment.DIRECTORY_DOWNLOADS);
            if(downloadFile.exists())
                downloadsDirectory = DocumentFile.fromFile(downloadFile);
            File kakaoFile = new File(externalRoot.getAbsolutePath() + File.separator + "KakaoTalkDownload");
            if(kakaoFile.exists())
                kakaoDownloadDirectory = DocumentFile.fromFile(kakaoFile);
            File photoFile = new File(externalRoot.getAbsolutePath() + File.separator + photoPath);
            if(photoFile.exists())
                DocumentFile.fromFile(photoFile);
        }
        else {
            // Builds the tree URI for the root of primary storage, and the appended %3A (an
            // encoded colon) gives the "primary:" document id that a grant on the whole storage
            // root carries. The listing below works only if the user granted that root; otherwise
            // canRead fails and the common folders stay null.
            Uri contentRoot = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary");
            contentRoot = Uri.parse(contentRoot.toString() + "%3A");
            DocumentFile mediaRoot = DocumentFile.fromTreeUri(context, contentRoot);
            if (mediaRoot == null || !mediaRoot.exists() || !mediaRoot.canRead()) return; //접근권한이 없으면
            // Only direct children of the storage root are checked, by display name.
            for(DocumentFile mediaChild : mediaRoot.listFiles()){
                String childName = mediaChild.getName();
                if(Environment.DIRECTORY_DOWNLOADS.equals(childName)){
                    downloadsDirectory = mediaChild;
                }
                if("KakaoTalkDownload".equals(childName)){
                    kakaoDownloadDirectory = mediaChild;
                }
                if(photoPath.equals(childName)){
                }
            }
        }
    }
    /**
     * Builds a DocumentFile for any kind of URI: SAF documents through fromSingleUri, other
     * external-storage URIs through fromTreeUri with a single-document fallback, file: URIs
     * through a File, and other content URIs through the path in the MediaStore DATA column. The
     * result is null when no route yields a document; on an exception it returns whatever had been
     * built before the failure.
     */
    public static DocumentFile fromUri(Context context, Uri fileUri) {
        DocumentFile mediaItem = null;
        try {
            if(DocumentFile.isDocumentUri(context, fileUri)) { //SAF 를 통해 접근된 문서
                mediaItem = DocumentFile.fromSingleUri(context, fileUri);
            }
            else { // SAF 를 통하지 않음
                if(fileUri.toString().contains("com.android.externalstorage.documents")) { //ExternalStorage  하위에 접근된 거로 보임
                    mediaItem = DocumentFile.fromTreeUri(context, fileUri);
                    if(mediaItem == null || !mediaItem.exists()) {
                        // external storage 하위에 있지만 접근권한이 없으면 fromTreeUri() 로도 가져올 수 없음
                        // 따라서 SingleDocumentFile 로 가져와 호출하는 상위에서 사용자로부터의 의도에 따라 처리하도록 함
                        mediaItem = DocumentFile.fromSingleUri(context, fileUri);
                    }
                } else if("file".equals(fileUri.getScheme())) { //파일 시스템 URI 접근 예약된 이름 구성
                    String filePath = fileUri.getPath();
                    if(filePath != null) {
                        mediaItem = DocumentFile.fromFile(new File(filePath));
                    }
                } else { //Content Resolver 사용하는 경우 filepath 사용불가
                    // Asks the provider for the DATA path of the first row; a null value leaves
                    // the result null, and a query that throws falls to the outer catch.
                    String[] proj = {MediaStore.Images.Media.DATA};
                    Cursor cursor = context.getContentResolver().query(fileUri, proj, null, null, null);
                    try {
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            String fullPath = cursor.getString(0);
                            if(fullPath != null)
                                mediaItem = DocumentFile.fromFile(new File(fullPath));
                        }
                    } finally {
                        // The cursor is closed in finally so it is released even when getString
                        // throws.
                        if (cursor != null) cursor.close();
                    }
                }
            }
            return mediaItem;
        }
        catch (Exception e){
            e.printStackTrace();
            return mediaItem;
        }
    }
    public static String getNameFromUri(Context context, Uri uri) {
        DocumentFile media = fromUri(context, uri);
        if(media == null)
            return null;
        return media.getName();
    }
    public static String getNameFromString(Context context, String uriString) {
        return getNameFromUri(context, Uri.parse(uriString));
    }
    /**
     * Splits on raw slashes, encoded slashes (%2F) and encoded colons (%3A), so
     * ".../tree/primary%3ADCIM%2FCapture" gives "Capture". The piece is then URL-decoded so it
     * compares against display names. Trailing empty tokens are dropped by split, so a URI ending
     * in a separator yields the segment before it; a null URI yields "".
     */
    private String getLastSegment(Uri uri) {
        if(uri == null) return "";
        String[] tokens = uri.toString().split("/|%2F|%3A");
        String lastSegement = tokens[tokens.length - 1];
        try {
            lastSegement = URLDecoder.decode(lastSegement, "UTF-8");
        }
        catch (Exception e) { e.printStackTrace(); }
        return lastSegement;
    }
    /**
     * Sets workingDirectory from workingUri. A file: URI maps straight to a File. A tree whose
     * display name equals the URI's last segment is taken as is. Otherwise the encoded path after
     * the last %3A is walked from the tree root one child at a time.
     */
    private void resolveWorkingDirectory(Context context) {
        if(workingUri == null) {
            Log.w("DS_SAF", "Failed to get working directory, no permitted URI");
            return;
        }

        if("file".equals(workingUri.getScheme())) { //file system api
            String fileName  = workingUri.getPath();
            if(fileName == null) return;
            workingDirectory = DocumentFile.fromFile(new File(fileName));
            return;
        }

        DocumentFile mediaTree = DocumentFile.fromTreeUri(context, workingUri);
        if (mediaTree == null || !mediaTree.exists()) {
            Log.e("DS_SAF","Failed to get tree from permitted URI");
            return;
        }

        String treeName = getLastSegment(workingUri);
        // For ".../tree/primary%3ACapture" the tree's name is "Capture" and matches; a URI whose
        // tree part names a different folder than its final segment fails here and falls to the
        // path walk.
        if (treeName.equals(mediaTree.getName())) {
            workingDirectory = mediaTree;
        }
        else {
            if(DebugTools.debugMode)
                Log.i("DS_SAF", "Permitted URI is not tree URI, find from storage root");

            String permittedUri = workingUri.toString();
            // lastIndexOf gives -1 when there is no %3A, so after adding 3 a value below 4 means
            // the marker is missing or at the very start, and a value at the end means nothing
            // follows it.
            int pathStartIndex = permittedUri.lastIndexOf("%3A");
            pathStartIndex += 3;

            if(pathStartIndex < 4 || pathStartIndex >= permittedUri.length()){

                Log.e("DS_SAF","Invalid URI: " + permittedUri);
                return;
            }
            // For "...primary%3ADCIM%2FCapture" the tokens are "DCIM" and "Capture", each decoded
            // below before matching.
            String[] pathTokens = permittedUri.substring(pathStartIndex).split("%2F");
            DocumentFile[] children = mediaTree.listFiles();
            DocumentFile target = null;

            // 트리에 접근 가능하다면, 즉 트리루트가 현재 장치의 external storage 인 경우에
            // encoded id 로 파일을 찾을 수 는 있으나
            // fromSingleUri() 와 동일하여 실질적으로 모니터링 대상 디렉토리 경로를 알 수 없으므로
            // 중간에 끊어진 트리는 의미가 없기 때문에 루트로부터 따라가면서 찾도록 함
            for (String name : pathTokens) {
                try {
                    name = URLDecoder.decode(name, "UTF-8");
                }
                catch (Exception e) { e.printStackTrace(); }

                boolean found = false;
                for(DocumentFile child : children) {
                    if(name.equals(child.getName())){
                        children = child.listFiles();
                        target = child;
                        found = true;
                        break;
                    }
                }
                // The walk stops at the first missing name and leaves target at the deepest match,
                // which the check below accepts only if its last segment is the folder the URI
                // names.
                if(!found) {
                    Log.e("DS_SAF","Path not found");
                    break;
                }
            }
            if(target != null && getLastSegment(target.getUri()).equals(treeName)) {
                workingDirectory = target;
            }
            if(workingDirectory == null)
                Log.w("DS_SAF","Failed to found working directory");
        }
    }

    //////////////////////////////////////////////////////////

    public final static InputStream openInputStream(Context context, DocumentFile mediaContent)
            throws FileNotFoundException {
        // Returns null instead of throwing for a missing document or resolver, though the resolver
        // itself may still throw FileNotFoundException.
        if(mediaContent == null || !mediaContent.exists()) return null;
        ContentResolver resolver = context.getContentResolver();
        if(resolver == null) return null;
        return resolver.openInputStream(mediaContent.getUri());
    }
    public static File getExistingFile(String filePath) {
        if (filePath.startsWith("file:")) {
            filePath = filePath.replace("file://", "").replace("file:", "");
            try {
                filePath = URLDecoder.decode(filePath, "UTF-8");
            } catch (Exception e) { e.printStackTrace(); }
        }
        File mFile = new File(filePath);
        return (mFile.exists() ? mFile : null);
    }

    //////////////////////////////////////////////////////////
    //IO stream wrapper for SAF framework

    public static OutputStream openOutputStream(Context context, DocumentFile mediaContent)
            throws FileNotFoundException {
        // Mode "w" opens the document for writing; unlike openInputStream, there is no existence
        // check first.
        if(mediaContent == null) return null;
        ContentResolver resolver = context.getContentResolver();
        if(resolver == null) return null;
        return resolver.openOutputStream(mediaContent.getUri(), "w");
    }

    //////////////////////////////////////////////////////////

    public void requestTreeAccessFromFragment(BaseDeviceFragment fragment) {
        // The result returns to the fragment's onActivityResult with request code 54959, the code
        // handlePickResult checks; createOpenDocumentTreeIntent is available only from API 29.
        Context context = fragment.getContext();
        if(context == null) return;
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if(storageManager == null) return;
        Intent openTree = storageManager.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
        fragment.startActivityForResult(openTree, 54959);
    }

    /**
     * Below Q it returns true without reading the result, since no grant is needed there;
     * otherwise it returns false unless this is the 54959 result carrying a folder URI. The
     * permission is taken as persistable so that the URI saved below still works after a restart,
     * which lets the constructor reuse it.
     */
    public boolean handlePickResult(Context context, int requestCode, int resultCode, Intent resultData) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){ //안드로이드 Q 이하에서는 권한부여 필요 없음
            return true;
        }
        if(requestCode != 54959) return false;
        if(resultData == null) return false;

        Uri folderUri = resultData.getData();
        if(folderUri == null) return false;

        ContentResolver contentResolver = context.getContentResolver();
        if(contentResolver != null) {
            contentResolver.takePersistableUriPermission(folderUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // With %3A removed from both URIs, a pick of the storage root itself matches the bare root
        // tree URI; in that case the capture folder under the root is found or created and used as
        // the working folder instead of the root.
        String externalTreeUri = DocumentsContract.buildTreeDocumentUri(
                "com.android.externalstorage.documents", "primary").toString();
        externalTreeUri = externalTreeUri.replace("%3A", "");
        String selectedTreeUri = folderUri.toString();
        selectedTreeUri = selectedTreeUri.replace("%3A", "");
        if(externalTreeUri.equals(selectedTreeUri)) {
            String photoPath = context.getString(R.string.capture_path);
            DocumentFile treeItem = DocumentFile.fromTreeUri(context, folderUri);
            if(treeItem == null || !treeItem.exists()) return false;
            DocumentFile photoItem = null;
            // If several children share the capture name, the last one listed is used.
            for(DocumentFile item : treeItem.listFiles()){
                if(photoPath.equals(item.getName())) {
                    photoItem = item;
                }
            }
            if(photoItem == null){
                photoItem = treeItem.createDirectory(photoPath);
                if(photoItem == null || !photoItem.exists()) return false;
            }
            folderUri = photoItem.getUri();
        }
        // The chosen URI is saved, and both resolve steps run again in the same order as in the
        // constructor.
        workingUri = folderUri;
        SharedPreferences preferences = SettingsPrefs.getPreferences(context);
        preferences.edit().putString("workingDirectoryUri", folderUri.toString()).apply();
        resolveWorkingDirectory(context);
        findCommonFolders(context);
        return true;
    }

    public void requestTreeAccess(Activity activity) {
        StorageManager storageManager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        if(storageManager == null) return;
        Intent openTree = storageManager.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
        activity.startActivityForResult(openTree, 54959);
    }

    /**
     * Writes to fileName relative to the working directory. An extension of "jpg" in any letter
     * case gives JPEG at quality 80, and anything else gives PNG, for which the quality value has
     * no effect. Returns false on a null stream or any exception.
     */
    public boolean saveBitmap(Context context, Bitmap bitmap, String fileName) {

        String extension = BitmapUtils.getExtension(fileName);
        OutputStream outStream = null;
        try{
            outStream = openOutputStreamAt(context, fileName);
            if (outStream == null) return false;

            if ("jpg".equals(extension.toLowerCase())) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
            }else {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            }
            outStream.flush();
            outStream.close();
            return true;
        }
        catch (Exception e) { e.printStackTrace();}
        finally {
            if (outStream != null) {
                try { outStream.close(); } catch (Exception e) { e.printStackTrace(); }
            }
        }
        return false;
    }

    public boolean saveText(Context context, String fileContent, String fileName) {
        OutputStream outStream = null;
        try
        {
            outStream = openOutputStreamAt(context, fileName);
            if (outStream == null) return false;

            // getBytes without a charset uses the platform default, which is UTF-8 on Android.
            outStream.write(fileContent.getBytes());
            outStream.flush();
            outStream.close();
            return true;
        }
        catch (Exception e) { e.printStackTrace();}
        finally {
            if (outStream != null) {
                try { outStream.close(); } catch (Exception e) { e.printStackTrace(); }
            }
        }
        return false;
    }
    /**
     * Copies the source file's bytes into a new document at fileName; a missing source file
     * throws, is caught, and the method returns false.
     */
    public boolean copyFile(Context context, File sourceFile, String fileName) {
        FileInputStream inStream = null;
        OutputStream outStream = null;

        try
        {
            inStream = new FileInputStream(sourceFile);
            outStream = openOutputStreamAt(context, fileName);
            if (outStream == null) return false;

            int read;
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which also ends this loop.
            while((read = inStream.read(buffer)) > 0){
                outStream.write(buffer, 0, read);
            }

            outStream.flush();
            outStream.close();
            inStream.close();
            return true;
        }
        catch (Exception e) { e.printStackTrace();}
        finally {
            if (inStream != null) {
                try { inStream.close(); } catch (Exception e) { e.printStackTrace(); }
            }
            if (outStream != null) {
                try { outStream.close(); } catch (Exception e) { e.printStackTrace(); }
            }
        }
        return false;
    }
    /**
     * Walks the path from workingDirectory and creates each missing folder, after trimming one
     * leading and one trailing separator. With isFilePath the last token is a file name and is
     * skipped, so "a/b/c.png" ensures folders a and b.
     */
    public void ensureDirectories(String fileFullPath, boolean isFilePath) { //디렉토리 경로가 주어질 때 isFilePath=false
        if(workingDirectory == null) return;
        if(fileFullPath.startsWith(File.separator)) { fileFullPath = fileFullPath.substring(1); }
        if(fileFullPath.endsWith(File.separator)) { fileFullPath = fileFullPath.substring(0, fileFullPath.length() - 1); }
        String [] directoryTokens = fileFullPath.split(File.separator);
        DocumentFile[] children = workingDirectory.listFiles();
        DocumentFile targetDirectory = workingDirectory;
        int depth = directoryTokens.length -(isFilePath?1:0);
        for(int i = 0; i < depth; ++i) {
            String directory = directoryTokens[i];
            boolean found = false;
            for(DocumentFile child : children) {
                if(directory.equals(child.getName())){
                    // Only folders count as found; a file with the same name is passed over and a
                    // folder is created.
                    if(child.isDirectory()) {
                        found = true;
                        children = child.listFiles();
                        targetDirectory = child;
                        break;
                    }
                }
            }
            if(!found) {
                targetDirectory = targetDirectory.createDirectory(directory);
                // If creation fails the walk stops, and a later findDocumentAt call then returns
                // null for the path.
                if(targetDirectory == null) break;
                children = targetDirectory.listFiles();
            }
        }
    }

    public boolean existsAt(String fileFullPath) {
        return isDocumentExisting(findDocument(fileFullPath));
    }

    public DocumentFile findDocument(String fileFullPath) {
        return findDocumentAt(fileFullPath, false);
    }

    public DocumentFile findDocumentAt(String fileFullPath, boolean isFilePath) {
        if(workingDirectory == null) return null;
        DocumentFile result = null;
        if(fileFullPath.startsWith("file://")) {
            String fileName = fileFullPath.substring(7);
            return DocumentFile.fromFile(new File(fileName));
        }
        if(fileFullPath.startsWith(File.separator)) { fileFullPath = fileFullPath.substring(1); }
        if(fileFullPath.endsWith(File.separator)) { fileFullPath = fileFullPath.substring(0, fileFullPath.length() - 1); }
        String [] directoryTokens = fileFullPath.split(File.separator);
        DocumentFile[] children = workingDirectory.listFiles();
        int depth = directoryTokens.length;
        if(isFilePath) {
            if(depth == 1) return workingDirectory;
            --depth;
        }
        for(int i = 0; i < depth; ++i) {
            String directory = directoryTokens[i];
            boolean found = false;
            for(DocumentFile child : children) {
                if(directory.equals(child.getName())) {
                    // At the last level any match, file or folder, is the result; at earlier
                    // levels only folders are entered, and same-named files are skipped.
                    if(i == depth - 1) { result = child; found = true; break; }
                    if(child.isDirectory()) {
                        found = true;
                        children = child.listFiles();
                        break;
                    }
                }
            }
            if(!found) {
                return null;
            }
        }
        return result;
    }

    public DocumentFile [] getDownloadsFiles() {
        if(downloadsDirectory == null)
            return null;
        return downloadsDirectory.listFiles();
    }
    public DocumentFile [] getWorkingFiles() {
        if(workingDirectory == null)
            return null;
        return workingDirectory.listFiles();
    }
    public DocumentFile [] getKakaoDownloadFiles() {
        if(kakaoDownloadDirectory == null)
            return null;
        return kakaoDownloadDirectory.listFiles();
    }
    /**
     * Meaningful only below Q, where basePath is set; it joins the capture folder path with the
     * document's display name, as if the document sat directly in that folder.
     */
    public String getLocalPath(Context context, DocumentFile media){
        if(basePath == null) return null;
        String mediaName = getNameFromUri(context, media.getUri());
        if(mediaName == null) return null;
        return basePath + File.separator + mediaName;
    }

    //////////////////////////////////////////////////////////

    public InputStream openInputStreamAt(Context context, String fileFullPath)
            throws FileNotFoundException {
        return openInputStream(context, findDocument(fileFullPath));
    }

    //working directory가 null이 아니고 퍼미션이 있는지 확인
    public boolean isWorkingDirectoryUnavailable() {
        // The exact negation of isWorkingDirectoryReady; a folder that exists but cannot be
        // written counts as unavailable.
        return (workingDirectory == null ||
                !workingDirectory.exists() ||
                !workingDirectory.canWrite() ) ;
    }
    public boolean isWorkingDirectoryReady() {
        return (workingDirectory != null &&
                workingDirectory.exists() &&
                workingDirectory.canWrite() );
    }
    /**
     * Reads the whole document as UTF-8 and joins its lines with \n, so \r\n endings become \n and
     * a final line break is dropped. Returns null for a missing document or any error.
     */
    public String readTextFile(Context context, DocumentFile localFile) {
        InputStream inStream = null;
        try
        {
            inStream = openInputStream(context, localFile);
            if (inStream == null) return null;
            InputStreamReader inReader = new InputStreamReader(inStream, "UTF-8");
            BufferedReader bufReader = new BufferedReader(inReader);
            StringBuilder strBuilder = new StringBuilder();
            String line;
            while((line = bufReader.readLine()) != null) {
                if(strBuilder.length() > 0) { strBuilder.append("\n"); }
                strBuilder.append(line);
            }
            bufReader.close(); inStream.close();
            return strBuilder.toString();
        }
        catch (Exception e) { e.printStackTrace();}
        finally {
            if (inStream != null) {
                try { inStream.close(); } catch (Exception e) { e.printStackTrace(); }
            }
        }
        return null;
    }

    //////////////////////////////////////////////////////////

    public OutputStream openOutputStreamAt(Context context, String fileFullPath)
            throws FileNotFoundException {
        // Creates any missing parent folders and finds the parent folder through findDocumentAt
        // with isFilePath. It then creates a file named by BitmapUtils.getFileName in that folder
        // and opens it for writing. A null from createFile turns into a null stream through
        // openOutputStream's null check.
        if(workingDirectory == null) return null;
        ensureDirectories(fileFullPath, true);
        DocumentFile mediaContent = findDocumentAt(fileFullPath, true);
        if(mediaContent == null) return null;
        mediaContent = mediaContent.createFile("application/octet-stream", BitmapUtils.getFileName(fileFullPath));
        return openOutputStream(context, mediaContent);
    }
}
