/*
 * Builds request strings for one media stream: getInitUrl for the initialization part and
 * getSegmentUrl for numbered segments. Relative base URLs are resolved against the manifest URL's
 * directory. In byte-range mode a result is a "Range: a-b\r\n" line followed by the URL.
 * getSegmentUrl keeps nextOffset, fileEnd and isLast between calls and reads the previous
 * response's headers, so segments must be requested in order on one instance.
 */
package telleRa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class Representation {
   public String baseUrl;
   public String mediaTemplate;
   public String representationId = null;
   public int bandwidth;
   public int startNumber = 1;
   public float segmentSeconds = 0.0F;
   public int[] indexRange = null;
   public int indexSize = -1;
   /**
    * Long.MAX_VALUE until a DASH_Range header reports the total size.
    */
   public long fileEnd = 9223372036854775807L;
   public long nextOffset = 0L;
   public ArrayList<int[]> rangeList = null;
   public int isLast = 0;

   public Representation() {
   }

   public String getSegmentUrl(String manifestUrl, int number, HashMap<String, String> headers) {
      String url = this.baseUrl;
      if (!url.startsWith("http")) {
         int slash = manifestUrl.lastIndexOf("/");
         url = manifestUrl.substring(0, slash + 1) + url;
      }

      String result;
      if (this.mediaTemplate != null) {
         // Placeholders are substituted into the resolved base URL; a null representationId
         // becomes the text "null".
         result = url.replace("$Number$", String.valueOf(number)).replace("$Bandwidth$", String.valueOf(this.bandwidth)).replace("$RepresentationID$", String.valueOf(this.representationId));
      } else if (this.indexRange == null) {
         // Without an index range the whole file is requested open-ended, whatever the number.
         result = "Range: 0-\r\n" + url;
      } else if (this.rangeList != null && this.rangeList.size() > number - 1) {
         // Segment numbers are 1-based, so number 1 takes the first listed range.
         int[] range = this.rangeList.get(number - 1);
         result = "Range: " + range[0] + "-" + range[1] + "\r\n" + url;
      } else {
         if (this.indexSize == -1) {
            // Estimated bytes per segment; bandwidth / 8 is integer division done first, e.g. 2.0
            // s at 800000 gives 200000.
            this.indexSize = (int)(this.segmentSeconds * (float)(this.bandwidth / 8));
         }

         if (this.nextOffset == 0L) {
            // The first segment starts right after the index, e.g. index 0-999 gives 1000.
            this.nextOffset = this.indexRange[1] + 1;
         }

         long end = this.nextOffset + (long)this.indexSize;
         // Example "bytes 1000-200999/5000000" sets fileEnd 5000000, nextOffset 201000 and end
         // 401000.
         String contentRange = headers.get("DASH_Range");
         if (contentRange != null) {
            // Header value looks like "bytes start-end/total".
            contentRange = contentRange.substring(contentRange.lastIndexOf(" ") + 1);
            StringTokenizer tokenizer = new StringTokenizer(contentRange, "/");
            contentRange = tokenizer.nextToken();
            if (tokenizer.hasMoreTokens()) {
               this.fileEnd = Long.valueOf(tokenizer.nextToken());
            }

            tokenizer = new StringTokenizer(contentRange, "-");
            tokenizer.nextToken();
            if (tokenizer.hasMoreTokens()) {
               this.nextOffset = Long.valueOf(tokenizer.nextToken()) + 1L;
               end = this.nextOffset + (long)this.indexSize;
            }

            // Near the end of the file the range is clamped and isLast set so the caller can stop.
            if (end > this.fileEnd - 10L) {
               this.isLast = 1;
               end = this.fileEnd;
            }
         }

         result = "Range: " + this.nextOffset + "-" + end + "\r\n" + url;
         // The range end is inclusive, so the next call starts one byte later.
         this.nextOffset = end + 1L;
      }

      return result;
   }

   public String getInitUrl(String manifestUrl) {
      String template = this.mediaTemplate;
      String result;
      if (this.mediaTemplate != null) {
         // Unlike segment URLs, the template itself is used here, without $Number$.
         result = template.replace("$Bandwidth$", String.valueOf(this.bandwidth)).replace("$RepresentationID$", String.valueOf(this.representationId));
         if (!result.startsWith("http")) {
            int slash = manifestUrl.lastIndexOf("/");
            result = manifestUrl.substring(0, slash + 1) + result;
         }
      } else {
         if (this.indexRange == null) {
            // Neither a template nor an index range means there is no separate init request.
            return null;
         }

         String url = this.baseUrl;
         if (!url.startsWith("http")) {
            url = manifestUrl.substring(0, manifestUrl.lastIndexOf("/") + 1) + url;
         }

         result = "Range: " + this.indexRange[0] + "-" + this.indexRange[1] + "\r\n" + url;
      }

      return result;
   }
}
