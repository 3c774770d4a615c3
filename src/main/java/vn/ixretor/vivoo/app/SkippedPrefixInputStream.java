/*
 * Wraps a source stream and treats a fixed number of leading bytes as skippable without asking the
 * source for them. Reads and close go straight to the source. Skip first counts down that prefix
 * and only then forwards to the source, and available adds the uncounted prefix to what the source
 * reports.
 */
package vn.ixretor.vivoo.app;

import java.io.IOException;
import java.io.InputStream;

final class SkippedPrefixInputStream extends InputStream {
   public final InputStream source;
   public long remaining;

   public SkippedPrefixInputStream(long skipBytes, InputStream source) {
      this.source = source;
      this.remaining = skipBytes;
   }

   @Override
   public final int read() throws IOException {
      return this.source.read();
   }

   @Override
   public final int read(byte[] b, int off, int len) throws IOException {
      return this.source.read(b, off, len);
   }

   // The skipped prefix is only counted down; bytes come from the source once it is used up.
   @Override
   public final long skip(long n) throws IOException {
      if (n <= 0L) {
         return 0L;
      } else if (this.remaining == 0L) {
         return this.source.skip(n);
      } else {
         // One step is capped at the int range and the prefix left, e.g. skip(5000) with 3000 left
         // returns 3000, and the next call reaches the source.
         long actualSkip = Math.min(n, Math.min(this.remaining, Integer.MAX_VALUE));
         this.remaining -= actualSkip;
         return actualSkip;
      }
   }

   @Override
   public final int available() throws IOException {
      long total = this.remaining + this.source.available();
      // A sum past the int range reports 0 rather than a wrapped negative count.
      return total > Integer.MAX_VALUE ? 0 : (int)total;
   }

   @Override
   public final void close() throws IOException {
      this.source.close();
   }
}
