/*
 * Collects an email's recipients, subject, body and byte attachments in an Email object, then
 * compose hands them to another app through an ACTION_SEND_MULTIPLE intent. Each attachment is
 * written to a file under the cache directory's "public" folder and shared as a FileProvider
 * content URI, whose authority is the package name plus ".fileprovider". Listener results are
 * posted through RenderingThreadRunner. clean swaps in a fresh Email, so nothing set earlier
 * carries into the next message.
 */
package com.ellelin.mobile.api.email;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.ellelin.mobile.android.AndroidModules;
import com.ellelin.mobile.android.BaseActivity;
import com.ellelin.mobile.utils.RenderingThreadRunner;
import com.ellelin.mobile.utils.StreamUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AndroidEmailSdk {

    private static int EMAIL_REQUEST_CODE = 0xDEADBEEF;
    private Email email;
    private BaseActivity activity;

    public AndroidEmailSdk()
    {
        email = new Email();
        // Casts the shared context to BaseActivity, so construction throws ClassCastException if
        // the context is some other type.
        activity = (BaseActivity)AndroidModules.ContextProvider.getContext();
    }

    /**
     * Returns the written file, or null if it can't be opened or written; an existing file with
     * the same name is deleted first, so the new bytes replace it.
     */
    private File cacheBytesWithFilename(byte[] bytes, String filename)
    {
        File cacheDir = activity.getCacheDir();
        File publicDir = new File(cacheDir, "public");
        if(!publicDir.exists()) {
            publicDir.mkdirs();
        }

        File cacheFile = new File(publicDir, filename);
        if (cacheFile.exists()) {
            cacheFile.delete();
        }
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(cacheFile);
        } catch (FileNotFoundException e) {
            return null;
        }

        try {
            stream.write(bytes);
            stream.close();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            StreamUtils.close(stream);
            return null;
        }


        // Grants read access to all users, not only the owner.
        cacheFile.setReadable(true, false);

        return cacheFile;
    }

    private String getStringResourceByName(String name) {
        String packageName = activity.getPackageName();
        int resId = activity.getResources().getIdentifier(name, "string", packageName);
        return activity.getString(resId);
    }

    public void addAttachment(String filename, byte[] bytes) {
        // The returned map is the live one, so put already updates the Email; a repeated filename
        // replaces the earlier bytes.
        Map<String, byte[]> currentAttachments = email.getAttachment();
        currentAttachments.put(filename, bytes);
        email.setAttachment(currentAttachments);
    }

    public void clean() {
        email = new Email();
    }

    public void compose(final ComposeListener listener) {

        if( ! canSendEmail(null)){
            RenderingThreadRunner gl = new RenderingThreadRunner();
            gl.run(new Runnable() {
                @Override
                public void run() {
                    listener.onMailComposeResultFailed();
                }
            });
        }

        // Octet-stream type plus read and write URI grants let the receiving app open the
        // attachment URIs; NEW_TASK lets the activity start as a new task.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("application/octet-stream");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_EMAIL, email.getRecepients().toArray(new String[0]));
        intent.putExtra(Intent.EXTRA_SUBJECT, email.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, email.getMessage());

        ArrayList<Uri> uris = new ArrayList(email.getAttachment().size());

        Iterator<Map.Entry<String,byte[]>> it = email.getAttachment().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, byte[]> pair = it.next();
            // An attachment whose file can't be written is dropped without a log; one whose path
            // FileProvider rejects is logged and dropped.
            File cache = cacheBytesWithFilename(pair.getValue(), pair.getKey());
            if(cache != null) {
                try {
                    final String authority = activity.getApplicationContext().getPackageName()+ ".fileprovider";
                    Uri pathUri = FileProvider.getUriForFile(activity, authority, cache);
                    uris.add(pathUri);
                } catch (IllegalArgumentException e) {
                    Log.i("AndroidEmailSdk", e.toString());
                }
            }
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // startActivity returns no result, so the "sent" callback below is posted right away,
        // without waiting for the other app.
        activity.startActivity(intent);

        RenderingThreadRunner gl = new RenderingThreadRunner();
        gl.run(new Runnable() {
            @Override
            public void run() {
                listener.onMailComposeResultSent();
            }
        });
    }

    public void setMessage(String msg) {
        email.setMessage(msg);
    }

    public void setRecipients(String[] recipients) {
        // Arrays.asList wraps the caller's array in a fixed-size list backed by it; a null array
        // throws NullPointerException.
        email.setRecepients(Arrays.asList(recipients));
    }

    public void setSubject(String subject) {
        email.setSubject(subject);
    }


    /**
     * Returns true for any input, null included.
     */
    public boolean canSendEmail(String[] recipients) {
        return true;
    }


    /**
     * Mutable holder for one message; it starts with no recipients, an empty subject and body and
     * no attachments, so compose works even when nothing was set.
     */
    private class Email {
        private List<String> recepients = new ArrayList<String>();
        private String subject = "";
        private String message = "";
        private Map<String, byte[]> attachment = new HashMap<String, byte[]>();

        public Email() {
        }

        public Map<String, byte[]> getAttachment() {
            return attachment;
        }

        public String getMessage() {
            return message;
        }

        public List<String> getRecepients() {
            return recepients;
        }

        public String getSubject() {
            return subject;
        }

        public void setAttachment(Map<String, byte[]> attachment) {
            this.attachment = attachment;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setRecepients(List<String> recepients) {
            this.recepients = recepients;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }
    }
}
