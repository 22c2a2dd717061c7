// Stand-in for the support library's DocumentFile / TreeDocumentFile (android.support.v4.provider, newer
// than the served r7), as SafFileUtils uses it: a document inside a Storage Access Framework tree, found,
// created and deleted through DocumentsContract.
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

public class SafDocument {
    private final Context context;
    private final Uri uri;

    SafDocument(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /** The root document of a tree the user granted (ACTION_OPEN_DOCUMENT_TREE). */
    public static SafDocument fromTreeUri(Context context, Uri treeUri) {
        return new SafDocument(context, DocumentsContract.buildDocumentUriUsingTree(treeUri,
                DocumentsContract.getTreeDocumentId(treeUri)));
    }

    public Uri getUri() {
        return uri;
    }

    /** The child document with this display name, or null. */
    public SafDocument findFile(String displayName) {
        ContentResolver resolver = context.getContentResolver();
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        Cursor c = null;
        try {
            c = resolver.query(children, new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null);
            while (c != null && c.moveToNext()) {
                if (displayName.equals(c.getString(1)))
                    return new SafDocument(context, DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0)));
            }
        } catch (Exception e) {
            // an unreadable folder has no children
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    public SafDocument createFile(String mimeType, String displayName) {
        return create(mimeType, displayName);
    }

    public SafDocument createDirectory(String displayName) {
        return create(DocumentsContract.Document.MIME_TYPE_DIR, displayName);
    }

    private SafDocument create(String mimeType, String displayName) {
        try {
            Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
            return created == null ? null : new SafDocument(context, created);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean delete() {
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e) {
            return false;
        }
    }
}
