/*
 * Covers parsing of repository JSON for both supported API versions, the order and de-duplication
 * in RepositoryList, Version ordering, and Utils.isValidPNGURI. parse is public and static so
 * other tests, such as SettingsTest, can build a loaded Repository without a server. JSON is
 * written with single quotes and passed through MainActivityTest.json before parsing.
 */
package de.selrerel.arduboymate.repository;

import static de.selrerel.arduboymate.MainActivityTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.selrerel.arduboymate.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {

    /**
     * Always uses the same URL and DEFAULT_REPO type. Only the JSON content varies between
     * callers.
     */
    public static Repository parse(String singleQuoted) throws Exception {
        Repository repo = new Repository("http://127.0.0.1/r.json", IRepository.RepoType.DEFAULT_REPO);
        repo.updateFromJson(new JSONObject(new String(json(singleQuoted), StandardCharsets.UTF_8)));
        return repo;
    }

    @Test
    public void currentApiItemsAreSortedWithBinariesByDevice() throws Exception {
        Repository repo = parse("{'api-version':'1.0','repository':'Games','maintainer':'m','items':["
                + "{'title':'b','banner':'http://h/b.jpg','screenshots':[{'filename':'http://h/s.PNG'},{'filename':'http://h/t.png'}],"
                + "'binaries':[{'filename':'http://h/b.hex','device':'Dev Kit'},{'filename':'http://h/p.hex','device':'production'},"
                + "{'filename':'http://h/x.hex','device':'toaster'},{'device':'Arduboy'}]},"
                + "{'title':'a','screenshots':[{'filename':'http://h/a.gif'}]}]}");

        assertEquals("Games", repo.getName());
        // Items come back sorted by title: 'a' is first though listed second.
        IRepositoryItem a = repo.get(0), b = repo.get(1);
        assertEquals("a", a.getTitle());
        // The identifier of a current-API item is the repository name followed by the title:
        // "Games" + "b".
        assertEquals("Gamesb", b.getIdentifier());
        // The banner is expected to be the first screenshot whose name ends in png, in any case.
        // That screenshot leaves the list, and the 'banner' field's jpg goes unused.
        assertEquals("http://h/s.PNG", b.getBannerUrl());
        assertEquals(Collections.singletonList("http://h/t.png"), b.getScreenshotUrls());
        // With only a gif screenshot there is no banner, which is the empty string rather than
        // null. The gif stays a screenshot.
        assertEquals("", a.getBannerUrl());
        assertEquals(Collections.singletonList("http://h/a.gif"), a.getScreenshotUrls());
        // Of four binaries only two remain. One has an unknown device and one has no filename, and
        // both are dropped.
        assertEquals(2, b.getBinaries().length);
        assertEquals("http://h/b.hex", b.getDefaultBinary(IRepositoryItem.Model.DevKit).Url);
        // "production", in lower case, maps to the Arduboy model.
        assertEquals("http://h/p.hex", b.getDefaultBinary(IRepositoryItem.Model.Arduboy).Url);
        assertNull(a.getDefaultBinary(IRepositoryItem.Model.Arduboy));
        // An item with no binaries supports no model.
        assertFalse(a.isModelSupported(IRepositoryItem.Model.Arduboy));
    }

    @Test
    public void lastApiItemIsIdentifiedByItsHex() throws Exception {
        // API 0.5 uses name, hex, model, cover and website in place of title, binaries and banner.
        IRepositoryItem item = parse("{'api-version':'0.5','repository':'Old','maintainer':'m','items':["
                + "{'name':'Pong','hex':'http://h/pong.hex','model':'Dev Kit','cover':'http://h/c.jpg','website':'http://w'}]}").get(0);
        assertEquals("Pong", item.getTitle());
        // Old items are identified by their hex URL, not by repository name and title.
        assertEquals("http://h/pong.hex", item.getIdentifier());
        assertEquals("http://h/c.jpg", item.getBannerUrl());
        assertEquals("http://w", item.getWebsite());
        assertTrue(item.isModelSupported(IRepositoryItem.Model.DevKit));
        // The single hex serves only the model it names.
        assertNull(item.getDefaultBinary(IRepositoryItem.Model.Arduboy));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownApiVersionIsRefused() throws Exception {
        // An API version other than 0.5 or 1.0, here 2.0, is refused, not parsed as the nearest
        // one.
        parse("{'api-version':'2.0','repository':'R','maintainer':'m','items':[{'title':'x'}]}");
    }

    @Test
    public void listHoldsFavouritesThenAssetThenUserRepositoriesOnce() {
        // The result is the favourite repository, then a and b from the first list, then c. b is
        // left out of the second list because the first already has it, and the two c entries
        // collapse into one.
        RepositoryList list = new RepositoryList(Arrays.asList("http://a", "http://b"),
                Arrays.asList("http://b", "http://c", "http://c"), Collections.<String>emptyList());
        assertEquals(4, list.size());
        assertTrue(list.get(0) instanceof FavouriteRepository);
        assertEquals(IRepository.RepoType.DEFAULT_REPO, list.get(2).getRepoType());
        assertEquals(Collections.singletonList("http://c"), list.getUserRepositories());
        // add refuses a repository whose URL is already listed, even with another type.
        assertFalse(list.add(new Repository("http://a", IRepository.RepoType.USER_REPO)));
    }

    @Test
    public void versionsCompareByParts() {
        // Parts compare as numbers, so 1.10 is after 1.9. When all shared parts are equal, the
        // version with more parts is greater.
        assertTrue(new Version("0.5").compareTo(new Version("1.0")) < 0);
        assertTrue(new Version("1.10").compareTo(new Version("1.9")) > 0);
        assertTrue(new Version("1.0").compareTo(new Version("1.0.0")) < 0);
        // equals also accepts a plain String.
        assertTrue(new Version("1.0").equals("1.0"));
        assertFalse(new Version("1.0").equals(new Version("1.1")));
    }

    @Test
    public void pngUrisNeedHttpAndPngPath() {
        // Scheme and extension match in any case, and a query string after .png is allowed.
        assertTrue(Utils.isValidPNGURI("https://h/a/B.PNG"));
        assertTrue(Utils.isValidPNGURI("HTTP://h/b.png?size=2"));
        assertFalse(Utils.isValidPNGURI("ftp://h/b.png"));
        // The path must end in .png. Relative URIs, the empty string and null are all false.
        assertFalse(Utils.isValidPNGURI("http://h/b.png.jpg"));
        assertFalse(Utils.isValidPNGURI("b.png"));
        assertFalse(Utils.isValidPNGURI(""));
        assertFalse(Utils.isValidPNGURI(null));
    }
}
