package ie.velvinor.jalmeria.model;

import java.util.List;

/**
 * The apps and web links offered from the drawer, read from raw/app_and_links, e.g.
 * {"list":[{"title":"...","description":"...","url":"https://..."}]}.
 */
public class AppAndLinks {

    private List<Link> list;

    public List<Link> getList() {
        return this.list;
    }

    public static class Link {

        private String title;
        private String description;
        private String url;

        public String getTitle() {
            return this.title;
        }

        public String getDescription() {
            return this.description;
        }

        public String getUrl() {
            return this.url;
        }
    }
}
