package unnamed;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;

/**
 * Añade http:// a los links que no empiezan por http.
 */
public class LinkFixer {

	public static Spanned fixLinks(Spanned content){

		Object [] spans = content.getSpans(0, content.length(), Object.class);

		for (Object span : spans){
			int start = content.getSpanStart(span);
			int end = content.getSpanEnd(span);
			int flags = content.getSpanFlags(span);
			if (span instanceof URLSpan){
				URLSpan urlSpan = (URLSpan)span;
				URLSpan theNewOne = urlSpan;
				// URLs already starting with "http", including "https", keep the same span object
				// but are still removed and re-added.
				if(!urlSpan.getURL().startsWith("http")){
					if (urlSpan.getURL().startsWith("/")){
						theNewOne = new URLSpan("http://"+urlSpan.getURL().replaceFirst("^/+", ""));
					}else{
						theNewOne = new URLSpan("http://"+urlSpan.getURL());
					}
				}
				((Spannable)content).removeSpan(span);
				((Spannable)content).setSpan(theNewOne, start, end, flags);

			}

		}

		return content;
	}
}
