// Stand-in for Google Play services: a Google+ profile.
package com.google.android.gms.plus.model.people;

/**
 * These are classes built from fixed fields here, while the library's Person and Image are
 * interfaces.
 */
public class Person {
    private final String displayName;
    private final String birthday;
    private final Image image;
    private final int gender;

    public Person(String displayName, String birthday, String imageUrl, int gender) {
        this.displayName = displayName;
        this.birthday = birthday;
        this.image = new Image(imageUrl);
        this.gender = gender;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getBirthday() {
        return birthday;
    }

    public Image getImage() {
        return image;
    }

    public int getGender() {
        return gender;
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
