package de.selrerel.arduboymate.repository;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A single game entry, exposing its metadata, image urls and the binaries for each device model.
 */
public interface IRepositoryItem {

    /**
     * available models
     */
    enum Model {DevKit, Arduboy, Microcard};

    /**
     * get an identifier for this item
     * @return identifier
     */
    String getIdentifier();

    /**
     * @return the title
     */
    String getTitle();

    /**
     * @return the author
     */
    String getNameAuthor();

    /**
     * @return the game genre
     */
    @Nullable String getGenre();

    /**
     * @return the description
     */
    @Nullable String getDescription();

    /**
     * @return the game version
     */
    @Nullable String getVersion();

    /**
     * @return the publisher
     */
    @Nullable String getNamePublisher();

    /**
     * @return the sound guy
     */
    @Nullable String getNameSound();

    /**
     * @return the art
     */
    @Nullable String getNameArt();

    /**
     * @return code guy
     */
    @Nullable String getNameCode();

    /**
     * @return the idea guy
     */
    @Nullable String getNameIdea();

    /**
     *
     * @return the creation date
     */
    @Nullable String getCreationDate();

    /**
     * @return the button name
     */
    @Nullable String getButtonUp();
    /**
     * Label for the down button; the remaining button getters follow the same contract as
     * getButtonUp.
     */
    @Nullable String getButtonDown();
    @Nullable String getButtonLeft();
    @Nullable String getButtonRight();
    @Nullable String getButtonA();
    @Nullable String getButtonB();
    @Nullable String getButtonAB();

    /**
     * @return the banner url
     */
    @Nullable String getBannerUrl();

    /**
     * @return the screenshot urls
     */
    ArrayList<String> getScreenshotUrls();

    /**
     * @return the arduboy url
     */
    String getArduboyFileUrl();

    /**
     * @return the website url
     */
    @Nullable String getWebsite();

    /**
     * @return available binaries
     */
    Binary [] getBinaries();


    /**
     * get default binary
     * @return the default binary
     */
    @Nullable Binary getDefaultBinary(Model model);

    /**
     * test if model is supported
     *
     * @param model to test for
     * @return if model is supported
     */
    boolean isModelSupported(Model model);

    /**
     * Comperator to compare repository items
     */
    public static class Comperator implements Comparator<IRepositoryItem> {
        /**
         * Orders items by title only. The comparison is case sensitive, so "Zed" sorts before
         * "abc". Equal titles compare as 0. A null title from either item throws.
         */
        @Override
        public int compare(IRepositoryItem o1, IRepositoryItem o2) {
            return o1.getTitle().compareTo(o2.getTitle());
        }
    }
}
