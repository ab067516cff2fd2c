package LorvaNia;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.xml.sax.InputSource;

public class AtomServiceWriterTest {

    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    @After
    public void clearContext() {
        ContextProvider.setCurrent(null);
    }

    private RequestContext context(String link, String accept) {
        RequestContext ctx = new RequestContext();
        ctx.responseStream = out;
        if (link != null) ctx.getItem().add("odata:link", link);
        if (accept != null) ctx.getItem("_httpheaders").add("Accept", accept);
        return ctx;
    }

    private static DataItem set(String kind, String name) {
        DataItem metadata = new DataItem("set");
        metadata.add("odata:kind", kind);
        metadata.add("odata:name", name);
        return metadata;
    }

    private String write(AtomServiceWriter writer, RequestContext ctx) throws Exception {
        writer.writeDocument(ctx, set("EntitySet", "Files"));
        writer.writeDocument(ctx, set("Singleton", "Me"));
        writer.writeDocument(ctx, set("FunctionImport", "Search"));
        writer.writeDocument(ctx);
        String doc = out.toString("UTF-8");
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new java.io.StringReader(doc)));
        return doc;
    }

    @Test
    public void writeDocumentListsTheEntitySetsAndSingletons() throws Exception {
        RequestContext ctx = context("http://localhost/api.rsc/Files", "application/atomsvc+xml");
        String doc = write(new AtomServiceWriter(), ctx);
        assertTrue(doc.contains("<service xml:base=\"http://localhost/api.rsc/\" "));
        assertTrue(doc.contains("<atom:title>Default</atom:title>"));
        assertTrue(doc.contains("<collection href=\"Files\">\r\n      <atom:title>Files</atom:title>\r\n    </collection>"));
        assertTrue(doc.contains("<metadata:singleton href=\"Me\">"));
        assertFalse(doc.contains("Search"));
        assertTrue(doc.endsWith("  </workspace>\r\n</service>\r\n"));
        assertEquals("application/atomsvc+xml;charset=utf-8", ctx.getItem("_httpheaders").get("Content-Type"));
    }

    @Test
    public void anXmlAcceptHeaderOrFormatGivesApplicationXml() throws Exception {
        AtomServiceWriter writer = new AtomServiceWriter();
        assertEquals("application/xml;charset=utf-8", writer.getContentType(context(null, "application/atom+xml, */*")));
        RequestContext ctx = context(null, "application/xml");
        ctx.getItem().add("odata:format", "json");
        assertEquals("application/atomsvc+xml;charset=utf-8", writer.getContentType(ctx));
        ctx = context(null, null);
        ctx.getItem().add("odata:format", "XML");
        assertEquals("application/xml;charset=utf-8", writer.getContentType(ctx));
    }

    @Test
    public void withoutLinksTheBaseIsEmpty() throws Exception {
        assertTrue(write(new AtomServiceWriter(), context(null, null)).contains("<service xml:base=\"\" "));
    }

    @Test
    public void theAccountOfTheRequestIsAddedToTheBase() throws Exception {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("x-account", "acme");
        ContextProvider.setCurrent(new ServiceContext(new ServicePath("", "/api.rsc", new HashMap<String, String>(), headers)));
        assertTrue(write(new AtomServiceWriter(), context("http://localhost/api.rsc", null)).contains("xml:base=\"http://localhost/api.rsc/@acme/\""));
    }

    @Test
    public void beforeVersionFourThereAreNoSingletons() throws Exception {
        AtomServiceWriter writer = new AtomServiceWriter();
        writer.version = 3.0;
        String doc = write(writer, context(null, null));
        assertFalse(doc.contains("singleton"));
        assertFalse(doc.contains("xmlns:metadata"));
        assertTrue(doc.contains("<collection href=\"Files\">"));
    }
}
