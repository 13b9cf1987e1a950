package com.welnovex.soltetec;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A model that looks at an image and answers what it finds in it.
 */
public interface Classifier {

    /**
     * One result of a model: a found face with its score and its box in the model's input.
     * Parcelable, so that LockscreenService can hand it on in an Intent.
     */
    class Recognition implements Parcelable {
        /**
         * Any of the four fields may be null: writeString, writeValue and writeParcelable each
         * carry a null through the parcel.
         */
        private final String id;
        private final String title;
        private final Float confidence;
        private final RectF location;

        public Recognition(final String id, final String title, final Float confidence, final RectF location) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public RectF getLocation() {
            return location;
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are set.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order (id, title, confidence, location) must match the read order in
            // CREATOR.
            dest.writeString(id);
            dest.writeString(title);
            dest.writeValue(confidence);
            dest.writeParcelable(location, flags);
        }

        public static final Creator<Recognition> CREATOR = new Creator<Recognition>() {
            @Override
            public Recognition createFromParcel(Parcel in) {
                // Java evaluates the arguments left to right, so the reads follow the write order.
                return new Recognition(in.readString(), in.readString(),
                        (Float) in.readValue(Float.class.getClassLoader()),
                        in.<RectF>readParcelable(RectF.class.getClassLoader()));
            }

            @Override
            public Recognition[] newArray(int size) {
                return new Recognition[size];
            }
        };
    }

    List<Recognition> recognizeImage(Bitmap bitmap);

    void enableStatLogging(final boolean debug);

    String getStatString();

    void close();
}
