/*
 * Holds one binary's display title and URL together with the device model it targets.
 */
package de.selrerel.arduboymate.repository;

public class Binary {
    public String Title;
    public String Url;
    public IRepositoryItem.Model Model;


    public Binary(String title, String url, IRepositoryItem.Model model) {
        Title = title;
        Url = url;
        Model = model;
    }
}
