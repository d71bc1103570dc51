package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

/**
 * Hands an HTML mail (lines split by br tags) to the user's mail app.
 */
public class MailSender {

    public static void sendMail(String[] to, String subject, String htmlBody, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlBody));
        context.startActivity(Intent.createChooser(intent, "Send mail"));
    }
}
