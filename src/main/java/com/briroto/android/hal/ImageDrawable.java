/*
 * Holds one image as a decoded Bitmap and, on request, as an encoded byte buffer. compress
 * rotates, optionally scales, and encodes the bitmap as JPEG or PNG into the buffer, and
 * decompress decodes the buffer back into the bitmap. Images loaded from a file path or content
 * URI are downsampled by a power-of-two factor chosen by comparing the shorter side with 320
 * pixels. The scale, compression and rotation setters only store values, which take effect when
 * compress next runs.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.briroto.android.core.GDrawable;
import com.briroto.android.lib.Debug;
import com.briroto.android.ui.GDrawableExt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;

class ImageDrawable implements GDrawableExt, GDrawablePrivate {
    private byte[] compressedBuffer = null;
    /**
     * Besides enabling scaling in compress, this flag also makes decompress decode with a
     * downsampled size.
     */
    private boolean scaled = false;
    /**
     * Modes 0 to 4 are interpreted by scaleBitmap; any other value makes scaling fail.
     */
    private int scaleMode = 0;
    private int maxWidth = 0;
    private int maxHeight = 0;
    // 0 is JPEG, 1 is PNG.
    private int compressionFormat = 1;
    /**
     * Passed straight to Bitmap.compress, which ignores quality for PNG.
     */
    private int compressionQuality = 100;

    private Bitmap bitmap;
    /**
     * Degrees of rotation, applied only when encoding.
     */
    private int rotation = 0;

    public ImageDrawable( BitmapDrawable src ) {
        this.bitmap = src.getBitmap();
    }

    public ImageDrawable( Bitmap src ) {
        this.bitmap = src;
    }

    /**
     * orientation becomes the rotation, but for a content URI with a readable MediaStore file
     * path, the orientation stored in MediaStore replaces it.
     */
    public ImageDrawable( String path, int orientation ) {
        rotation = orientation;
        bitmap = loadBitmap( path, true );
    }

    private Bitmap loadBitmap( String path, boolean decodeBounds ) {
        if ( Helpers.isEmpty( path ) ) {
            return null;
        }

        // Any string containing "://" is treated as a content URI; everything else is treated as a
        // plain file path.
        if ( path.contains( "://" ) ) {
            return loadContentBitmap( path, decodeBounds );
        }

        return decodeFile( path, decodeBounds );
    }

    private Bitmap loadContentBitmap( String uri, boolean decodeBounds ) {
        try {
            Uri storeUri = Uri.parse( uri );

            if ( null != storeUri ) {
                // Passing null only reads the shared context. If no holder has been created yet,
                // this is null and the method returns null.
                Context context = HalContextHolder.rememberContext( null );
                if (context != null)
                {
                    // First try to find the file path.
                    Cursor cursor = null;
                    String path = null;
                    int orientation = 0;
                    try {
                        // A null projection asks for all columns, so the DATA and ORIENTATION
                        // columns are looked up by name.
                        cursor = MediaStore.Images.Media.query( context.getContentResolver(), storeUri,
                                null );

                        if ( null != cursor && cursor.moveToFirst() ) {
                            int columnIndex0 = cursor.getColumnIndex( MediaStore.MediaColumns.DATA );
                            if ( columnIndex0 >= 0 ) {
                                String candidate = cursor.getString( columnIndex0 );
                                if ( !Helpers.isEmpty( candidate ) ) {
                                    File save = new File( candidate );
                                    // A path the app cannot read is dropped, and decoding falls
                                    // back to the content stream.
                                    if ( save.canRead() ) {
                                        path = candidate;
                                    }
                                }
                            }

                            int columnIndex1 = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                            if ( columnIndex1 >= 0 ) {
                                orientation = cursor.getInt( columnIndex1 );
                            }
                        }
                    } catch ( Throwable t ) {
                        Debug.ex( t, false );
                    } finally {
                        if ( null != cursor ) {
                            cursor.close();
                        }
                    }

                    if ( !Helpers.isEmpty( path ) ) {
                        // Only this file-path route takes the orientation from MediaStore; the
                        // stream fallback keeps the rotation set by the constructor.
                        this.rotation = orientation;
                        return decodeFile( path, true );
                    }

                    // Fall back to decoding the content stream directly.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the dimensions, which consumes the stream, so a
                    // second stream is opened for the real decode.
                    options.inJustDecodeBounds = true;

                    InputStream input = context.getContentResolver().openInputStream( storeUri );
                    BitmapFactory.decodeStream( input, null, options );

                    input.close();
                    computeSampleSize( options );

                    input = context.getContentResolver().openInputStream( storeUri );

                    Bitmap b = BitmapFactory.decodeStream( input, null, options );
                    input.close();

                    return b;
                }
            }
        } catch ( Throwable t ) {
            Debug.ex( t, false );
        }

        return null;
    }

    private static void computeSampleSize( BitmapFactory.Options options ) {
        // For a 3000x2000 image: the shorter side 2000 divided by 320 gives 6.25, which floors to
        // 6. The highest set bit of 6 is 4, so inSampleSize becomes 4 and the decode comes out at
        // 750x500.
        int ratio = (int) Math.floor( Math.min( options.outWidth, options.outHeight ) / 320.0d );

        // Round the ratio down to a power of two.
        int roundedRatio = 1;
        // The loop scans bits from 2^30 down to 2. A ratio of 0 or 1 matches none of them, leaving
        // a sample size of 1, which means full size.
        for ( int r = 0x40000000; r > 1; r = r >>> 1 ) {
            if ( ( ratio & r ) != 0 ) {
                roundedRatio = r;
                break;
            }
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = roundedRatio;
        // The bounds-only settings are cleared so the same options object performs a full decode.
        // inPurgeable is set through reflection and silently skipped where the field is absent.
        options.outWidth = options.outHeight = 0;
        try {
            Field f = options.getClass().getField( "inPurgeable" );
            f.set( options, true );
        } catch ( Throwable t ) {
        }
    }

    private static Bitmap decodeBytes( byte[] buffer, boolean decodeBounds ) {
        Bitmap b = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if ( decodeBounds ) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray( buffer, 0, buffer.length, options );
                computeSampleSize( options );
            }

            // Without decodeBounds, the buffer decodes once at full size.
            b = BitmapFactory.decodeByteArray( buffer, 0, buffer.length, options );
        } catch ( Throwable t ) {
            Debug.ex( t, false );
        }

        return b;
    }

    private static Bitmap decodeFile( String path, boolean decodeBounds ) {
        Bitmap b = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if ( decodeBounds ) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile( path, options );
                computeSampleSize( options );
            }

            b = BitmapFactory.decodeFile( path, options );
        } catch ( Throwable t ) {
            Debug.ex( t, false );
        }

        return b;
    }

    @Override
    public void setCompression( int format, int quality ) {
        this.compressionFormat = format;
        this.compressionQuality = quality;
    }

    @Override
    public void setScale( boolean enable, int mode, int width, int height ) {
        this.scaled = enable;
        this.scaleMode = mode;
        this.maxWidth = width;
        this.maxHeight = height;
    }

    @Override
    public boolean compress() {
        if ( null == bitmap ) {
            return false;
        }

        // The old buffer is cleared first, so a failed compress leaves no buffer and getLength
        // returns 0.
        clearBuffer();

        boolean ok = false;

        try {
            if ( scaled ) {
                compressedBuffer = scaleAndEncode( bitmap, maxWidth, maxHeight, scaleMode, rotation,
                        compressionFormat, compressionQuality );
            } else {
                // Compress at whatever the current scale is.
                compressedBuffer = encodeBitmap( bitmap, compressionFormat, rotation,
                        compressionQuality );
            }

            ok = null != compressedBuffer;
        } catch ( Throwable t ) {
            Debug.ex( t, false );
        }

        return ok;
    }

    @Override
    public boolean decompress( boolean clear ) {
        if ( null == compressedBuffer ) {
            return false;
        }

        // Rotation is not applied again here, because it was already baked into the buffer by
        // encodeBitmap. When clear is true, the buffer is dropped even if decoding failed.
        bitmap = decodeBytes( compressedBuffer, scaled );
        if ( clear ) {
            clearBuffer();
        }

        return null != bitmap;
    }

    @Override
    public void clearBuffer() {
        compressedBuffer = null;
    }

    @Override
    public BitmapDrawable getImage() {
        // Needs a shared context, which the HalContextHolder constructor or rememberContext sets
        // beforehand.
        Resources res = HalContextHolder.getSharedContext().getResources();
        return new BitmapDrawable( res, this.bitmap );
    }

    @Override
    public int getLength() {
        int len;

        if ( null == compressedBuffer ) {
            len = 0;
        } else {
            len = compressedBuffer.length;
        }

        return len;
    }

    @Override
    public byte[] getBuffer() {
        return this.compressedBuffer;
    }

    @Override
    public void setBuffer( byte[] buffer, int length, boolean save ) {
        // The array itself is stored, so getLength later reports the whole array length.
        compressedBuffer = buffer;
    }

    @Override
    public void setRotation( int degrees ) {
        this.rotation = degrees;
    }

    private static Bitmap rotateBitmap( Bitmap bitmap, int degrees ) {
        if ( 0 == degrees ) {
            // A rotation of zero returns the same bitmap object, without making a copy.
            return bitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate( degrees );
        // The rotation matrix is applied while copying. A rotation of 90 or 270 degrees swaps
        // width and height.
        return Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true );
    }

    private static byte[] encodeBitmap( Bitmap bitmap, int format, int degrees, int quality ) {
        if ( null == bitmap ) {
            return null;
        }

        byte[] buffer = null;

        Bitmap rotated = rotateBitmap( bitmap, degrees );

        Bitmap.CompressFormat bmpFormat;
        // Format 0 selects JPEG and format 1 selects PNG. Any other value returns null, which
        // makes compress report failure.
        if ( 0 == format ) {
            bmpFormat = Bitmap.CompressFormat.JPEG;
        } else if ( 1 == format ) {
            bmpFormat = Bitmap.CompressFormat.PNG;
        } else {
            return null;
        }

        try {
            ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
            rotated.compress( bmpFormat, quality, bufferStream );
            buffer = bufferStream.toByteArray();
            bufferStream.close();
        } catch ( Throwable t ) {
            Debug.ex( t, false );
        }

        return buffer;
    }

    private static Bitmap scaleBitmap( Bitmap bitmap, int requestedWidth, int requestedHeight, int mode ) {
        // A null bitmap or a requested size of zero or less yields null, so scaled compression
        // fails.
        if ( null == bitmap || requestedWidth <= 0 || requestedHeight <= 0 ) {
            return null;
        }

        Bitmap result = bitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int scaledWidth = requestedWidth;
        int scaledHeight = requestedHeight;

        // Mode 0 leaves the size unchanged; modes 1 and 3 keep images that already fit.
        if ( 0 != mode && ( width != scaledWidth || height != scaledHeight ) ) {
            // Mode 1 keeps the image if both sides fit. Mode 3 keeps it if either side fits.
            if ( ( 1 == mode && width <= scaledWidth && height <= scaledHeight )
                    || ( 3 == mode && ( width <= scaledWidth || height <= scaledHeight ) ) ) {
                scaledWidth = width;
                scaledHeight = height;
            } else {
                // Modes 1 and 2 fit the image inside the box using the smaller factor. For
                // 1000x500 into 400x400: w1=0.4 and h1=0.8, so the height becomes 200, giving
                // 400x200.
                if ( ( 2 == mode || 1 == mode ) ) {
                    double w1 = scaledWidth / (double) width;
                    double h1 = scaledHeight / (double) height;
                    if ( w1 <= h1 ) {
                        scaledHeight = (int) ( height * w1 );
                    } else {
                        scaledWidth = (int) ( width * h1 );
                    }
                } else if ( 4 == mode || 3 == mode ) {
                    double w2 = scaledWidth / (double) width;
                    double h2 = scaledHeight / (double) height;
                    if ( w2 >= h2 ) {
                        scaledHeight = (int) ( height * w2 );
                    } else {
                        scaledWidth = (int) ( width * h2 );
                    }
                } else {
                    return null;
                }
            }
        }

        // In mode 0, scaledWidth and scaledHeight still hold the requested values, so any size
        // difference stretches the bitmap to exactly that size. When nothing changed, the original
        // bitmap is returned uncopied.
        if ( width != scaledWidth || height != scaledHeight ) {
            result = Bitmap.createScaledBitmap( bitmap, scaledWidth, scaledHeight, true );
        }

        return result;
    }

    private static byte[] scaleAndEncode( Bitmap bitmap, int requestedWidth, int requestedHeight,
                                        int mode, int rotation, int format, int quality ) {
        // A null from scaleBitmap makes encodeBitmap return null, so compress reports failure.
        return encodeBitmap( scaleBitmap( bitmap, requestedWidth, requestedHeight, mode ),
                format, rotation, quality );
    }

    public static GDrawable createFromPath(String path, int orientation) {
        ImageDrawable drawable;
        drawable = new ImageDrawable(path, orientation);
        // A path that cannot be decoded leaves the bitmap null, and then no drawable is returned.
        if (drawable.bitmap == null) {
            drawable = null;
        }

        return drawable;
    }
}
