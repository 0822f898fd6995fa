/*
 * Builds one XML descriptor for the Nvpf plugin host and serves it unchanged on every GET. A
 * static initializer runs once, when the class loads. It chains XMLBuilder calls into a tree of
 * menu and toolbar extensions, task types, privilege types and privilege groups. Every visible
 * string in that tree comes from the messages resource bundle. The finished text is kept in one
 * static field. Both doGet and toString only read that field, so building it and serving it never
 * happen at the same time.
 */
package com.soltevo.kamino.server.nvpf;

import com.jamesmurty.utils.XMLBuilder;
import com.soltevo.kamino.server.BuildInfo;
import com.soltevo.kamino.server.duplicator.Privilege;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Provide an xml descriptor for consumption by VMware Nvpf infrastructure.  This xml description
 * includes detailed information about which extensions, task types and privileges this plugin
 * provides.
 *
 * The xml descriptor is created only once at class initialization.  Once created a static
 * string will contain the xml and will be used for each request.
 *
 */
public class NvpfDescriptorServlet extends HttpServlet {
	/**
	 * HttpServlet implements Serializable, so a fixed serialVersionUID keeps the serialized form
	 * stable when this class is recompiled.
	 */
	private static final long serialVersionUID = -13976526707465913L;

	/**
	 * Static fields are set up in the order they are written, so this logger already exists when
	 * the static block below uses it.
	 */
	private static final Logger logger = Logger.getLogger(NvpfDescriptorServlet.class);
	/**
	 * Loaded before the static block because every title, label and summary in the descriptor is
	 * looked up here. getBundle with no locale argument uses the JVM default locale. If the bundle
	 * cannot be found, class initialization fails before the try block is reached.
	 */
	private static ResourceBundle messages = ResourceBundle.getBundle("com.soltevo.kamino.server.i18n.MessagesBundle");
	/**
	 * Written once, at the end of the static block, and only read afterwards. If building fails,
	 * the class never finishes initializing, so no servlet instance exists that could read it
	 * while it is still null.
	 */
	private static String xmlDescriptor;

  static {
    // The locale is hardcoded in one place so it is easy to change later.
    String version = BuildInfo.getBuildVersion();
    // This one value is copied into every locale attribute of the name, title and resource
    // elements, so changing it here changes all of them together.
    String locale = "en";

    // Logs the two inputs to the descriptor, the build version and the locale, before any XML is
    // built.
    logger.debug("NvpfDescriptorServlet: enter with locale="+locale+" version="+version);

    // Every lookup in the chain below can throw. ResourceBundle.getString throws
    // MissingResourceException for an unknown key, and XMLBuilder.create can throw when no XML
    // parser is configured. The catch below sends all of these into the same failure path.
    try {
      // In XMLBuilder, e() adds a child element and moves into it, a() adds an attribute, t() adds
      // text and up() moves back to the parent. Each e() therefore needs a matching up() before
      // the next sibling is added. For example, an extension goes e(extension), e(title) up(),
      // e(url) up(), up(), which leaves the builder back at vSphereExtensions. Extensions that
      // share a title key, such as provisionDatastores under Datacenter, Cluster and HostSystem,
      // differ only in their parent attribute and url query. Privilege types take their id from
      // the constant's toString() and their group and message keys from its getters. A missing
      // up() would silently nest every later element one level too deep.
      XMLBuilder xmlBuilder = XMLBuilder.create("nvpf:nvpfDescriptor")
          .a("xmlns:nvpf", "http://www.vendor.example/nvpf/descriptor")
          .a("version", version)

          .e("nvpf:name").a("locale", locale).t(messages.getString(("productName"))).up()

          .e("nvpf:vSphereExtensions")

          .e("extension")
          .a("parent", "MainMenus.Help")
          .e("title").a("locale", locale).t(messages.getString("help")).up()
          .e("url").a("display","window").t("/help/GUID-F848AC46-3D88-4298-B55C-DA08352E61B3.html").up()
          .up()

          .e("extension")
          .a("parent", "HomeView.Applications")
          .e("title").a("locale", locale).t(messages.getString("gettingStarted")).up()
          .e("url").t("/index.html?view=gettingStarted").up()
          .up()

          .e("extension")
          .a("parent", "HomeView.Applications")
          .e("title").a("locale", locale).t(messages.getString("storageControllers")).up()
          .e("url").t("/index.html?view=storageControllers").up()
          .up()

          .e("extension")
          .a("parent", "HomeView.Applications")
          .e("title").a("locale", locale).t(messages.getString("connectionBrokers")).up()
          .e("url").t("/index.html?view=connectionBrokers").up()
          .up()

          .e("extension")
          .a("parent", "HomeView.Applications")
          .e("title").a("locale", locale).t(messages.getString("distribution")).up()
          .e("url").t("/index.html?view=distribution").up()
          .up()

          .e("extension")
          .a("parent", "HomeView.Applications")
          .e("title").a("locale", locale).t(messages.getString("redeploy")).up()
          .e("url").t("/index.html?view=redeploy").up()
          .up()

          .e("extension")
          .a("parent", "Toolbars.Datacenter")
          .e("title").a("locale",locale).t(messages.getString("provisionDatastores")).up()
          .e("url").a("display", "modalwindow").t("/index.html").up()
          .up()

          .e("extension")
          .a("parent", "InventoryMenus.Datacenter")
          .e("title").a("locale",locale).t(messages.getString("provisionDatastores")).up()
          .e("url").a("display", "modalwindow").t("/index.html").up()
          .up()


          .e("extension")
          .a("parent", "Toolbars.Cluster")
          .e("title").a("locale",locale).t(messages.getString("provisionDatastores")).up()
          .e("url").a("display", "modalwindow").t("/index.html").up()
          .up()

          .e("extension")
          .a("parent", "InventoryMenus.Cluster")
          .e("title").a("locale",locale).t(messages.getString("provisionDatastores")).up()
          .e("url").a("display", "modalwindow").t("/index.html").up()
          .up()

          .e("extension")
          .a("parent", "Toolbars.HostSystem")
          .e("title").a("locale",locale).t(messages.getString("provisionDatastores")).up()
          .e("url").a("display", "modalwindow").t("/index.html?hostAction=provisionDatastores").up()
          .up()

          .e("extension")
          .a("parent", "InventoryMenus.HostSystem")
          .e("title").a("locale",locale).t(messages.getString("provisionDatastores")).up()
          .e("url").a("display", "modalwindow").t("/index.html?hostAction=provisionDatastores").up()
          .up()

          .e("extension")
          .a("parent", "Toolbars.HostSystem")
          .e("title").a("locale",locale).t(messages.getString("mountDatastores")).up()
          .e("url").a("display", "modalwindow").t("/index.html?hostAction=mountDatastores").up()
          .up()

          .e("extension")
          .a("parent", "InventoryMenus.HostSystem")
          .e("title").a("locale",locale).t(messages.getString("mountDatastores")).up()
          .e("url").a("display", "modalwindow").t("/index.html?hostAction=mountDatastores").up()
          .up()

          .e("extension")
          .a("parent", "Toolbars.VirtualMachine")
          .e("title").a("locale", locale).t(messages.getString("createClones")).up()
          .e("url").a("display", "modalwindow").t("/index.html?vmAction=clone").up()
          .up()

          .e("extension")
          .a("parent", "InventoryMenus.VirtualMachine")
          .e("title").a("locale", locale).t(messages.getString("createClones")).up()
          .e("url").a("display", "modalwindow").t("/index.html?vmAction=clone").up()
          .up()

          .e("extension")
          .a("parent", "InventoryMenus.VirtualMachine")
          .e("title").a("locale", locale).t(messages.getString("reclaimSpace")).up()
          .e("url").a("display", "modalwindow").t("/index.html?vmAction=reclaimSpace").up()
          .up()

          .e("extension")
          .a("parent", "Toolbars.Template")
          .e("title").a("locale", locale).t(messages.getString("createClones")).up()
          .e("url").a("display", "modalwindow").t("/index.html?vmAction=clone").up()
          .up()

          .e("extension")
          .a("parent", "InventoryMenus.Template")
          .e("title").a("locale", locale).t(messages.getString("createClones")).up()
          .e("url").a("display", "modalwindow").t("/index.html?vmAction=clone").up()
          .up()


          .e("extension")
          .a("parent", "InventoryMenus.Datastore")
          .e("title").a("locale", locale).t(messages.getString("dedupe")).up()
          .e("url").a("display", "modalwindow").t("/index.html?dsAction=dedupe").up()
          .up()

          .e("extension")
          .a("parent", "InventoryMenus.Datastore")
          .e("title").a("locale", locale).t(messages.getString("resize")).up()
          .e("url").a("display", "modalwindow").t("/index.html?dsAction=resize").up()
          .up()

          .e("extension")
          .a("parent", "InventoryMenus.Datastore")
          .e("title").a("locale", locale).t(messages.getString("reclaimSpace")).up()
          .e("url").a("display", "modalwindow").t("/index.html?dsAction=reclaimSpace").up()
          .up()

          .e("extension")
          .a("parent", "InventoryMenus.Datastore")
          .e("title").a("locale", locale).t(messages.getString("destroy")).up()
          .e("url").a("display", "modalwindow").t("/index.html?dsAction=destroy").up()
          .up()

      .up() // end vSphereExtensions

      .e("nvpf:vSphereTaskTypes")

          .e("nvpf:taskType").a("id", "RapidCloneVirtualMachine")
            .e("nvpf:resource").a("locale", locale)
              .e("nvpf:label").t(messages.getString("RapidCloneVirtualMachine")).up()
              .e("nvpf:summary").t(messages.getString("RapidCloneVirtualMachine")).up()
            .up()
          .up()

          .e("nvpf:taskType").a("id", "RedeployVirtualMachines")
              .e("nvpf:resource").a("locale", locale)
              .e("nvpf:label").t(messages.getString("RedeployVirtualMachines")).up()
              .e("nvpf:summary").t(messages.getString("RedeployVirtualMachines")).up()
              .up()
          .up()

          .e("nvpf:taskType").a("id", "InitialCopyOfImage")
              .e("nvpf:resource").a("locale", locale)
              .e("nvpf:label").t(messages.getString("InitialCopyOfImage")).up()
              .e("nvpf:summary").t(messages.getString("InitialCopyOfImage")).up()
              .up()
            .up()

          .e("nvpf:taskType").a("id", "ControllerCopy")
              .e("nvpf:resource").a("locale", locale)
              .e("nvpf:label").t(messages.getString("ControllerCopy")).up()
              .e("nvpf:summary").t(messages.getString("ControllerCopy")).up()
              .up()
            .up()

          .e("nvpf:taskType").a("id", "DatastoreDeallocation")
              .e("nvpf:resource").a("locale", locale)
              .e("nvpf:label").t(messages.getString("DatastoreDeallocation")).up()
              .e("nvpf:summary").t(messages.getString("DatastoreDeallocation")).up()
              .up()
          .up()

          .e("nvpf:taskType").a("id", "FlexCloneVirtualDisks")
              .e("nvpf:resource").a("locale", locale)
              .e("nvpf:label").t(messages.getString("FlexCloneVirtualDisks")).up()
              .e("nvpf:summary").t(messages.getString("FlexCloneVirtualDisks")).up()
              .up()
          .up()

          .e("nvpf:taskType").a("id", "ImportFileCreation")
              .e("nvpf:resource").a("locale", locale)
              .e("nvpf:label").t(messages.getString("ImportFileCreation")).up()
              .e("nvpf:summary").t(messages.getString("ImportFileCreation")).up()
              .up()
          .up()

          .e("nvpf:taskType").a("id", "DatastoreAllocation")
              .e("nvpf:resource").a("locale", locale)
              .e("nvpf:label").t(messages.getString("DatastoreAllocation")).up()
              .e("nvpf:summary").t(messages.getString("DatastoreAllocation")).up()
              .up()
          .up()

          .e("nvpf:taskType").a("id", "DatastorePropChange")
              .e("nvpf:resource").a("locale", locale)
              .e("nvpf:label").t(messages.getString("DatastorePropChange")).up()
              .e("nvpf:summary").t(messages.getString("DatastorePropChange")).up()
              .up()
          .up()

          .e("nvpf:taskType").a("id", "SpaceReclaimVirtualMachines")
              .e("nvpf:resource").a("locale", locale)
              .e("nvpf:label").t(messages.getString("SpaceReclaimVirtualMachines")).up()
              .e("nvpf:summary").t(messages.getString("SpaceReclaimVirtualMachines")).up()
              .up()
          .up()

          .e("nvpf:taskType").a("id", "DistributeVirtualMachines")
              .e("nvpf:resource").a("locale", locale)
              .e("nvpf:label").t(messages.getString("DistributeVirtualMachines")).up()
              .e("nvpf:summary").t(messages.getString("DistributeVirtualMachines")).up()
              .up()
          .up()

          .e("nvpf:taskType").a("id", "SynchronizeDatastore")
              .e("nvpf:resource").a("locale", locale)
              .e("nvpf:label").t(messages.getString("SynchronizeDatastore")).up()
              .e("nvpf:summary").t(messages.getString("SynchronizeDatastore")).up()
              .up()
          .up()

          .e("nvpf:taskType").a("id", "FlexVolCreate")
              .e("nvpf:resource").a("locale", locale)
              .e("nvpf:label").t(messages.getString("FlexVolCreate")).up()
              .e("nvpf:summary").t(messages.getString("FlexVolCreate")).up()
              .up()
          .up()

          .e("nvpf:taskType").a("id", "DatastoreExpand")
              .e("nvpf:resource").a("locale", locale)
              .e("nvpf:label").t(messages.getString("DatastoreExpand")).up()
              .e("nvpf:summary").t(messages.getString("DatastoreExpand")).up()
              .up()
          .up()

          .e("nvpf:taskType").a("id", "MountDatastores")
              .e("nvpf:resource").a("locale", locale)
              .e("nvpf:label").t(messages.getString("MountDatastores")).up()
              .e("nvpf:summary").t(messages.getString("MountDatastores")).up()
              .up()
          .up()

          .e("nvpf:taskType").a("id", "MountDatastoreOnMultipleHosts")
             .e("nvpf:resource").a("locale", locale)
             .e("nvpf:label").t(messages.getString("MountDatastoreOnMultipleHosts")).up()
             .e("nvpf:summary").t(messages.getString("MountDatastoreOnMultipleHosts")).up()
             .up()
          .up()

      .up() // end vSphereTaskTypes

      .e("nvpf:vSpherePrivilegeTypes")

      .e("nvpf:privilegeType").a("id", Privilege.Provision.toString()).a("group", Privilege.Provision.getGroup())
        .e("nvpf:resource").a("locale", locale)
          .e("nvpf:label").t(messages.getString(Privilege.Provision.getLabelId())).up()
          .e("nvpf:summary").t(messages.getString(Privilege.Provision.getSummaryId())).up()
        .up()
      .up()

      .e("nvpf:privilegeType").a("id", Privilege.Manage.toString()).a("group", Privilege.Manage.getGroup())
        .e("nvpf:resource").a("locale", locale)
          .e("nvpf:label").t(messages.getString(Privilege.Manage.getLabelId())).up()
          .e("nvpf:summary").t(messages.getString(Privilege.Manage.getSummaryId())).up()
        .up()
      .up()

      .e("nvpf:privilegeGroup").a("id", "Kamino")
          .e("nvpf:resource").a("locale", locale)
          .e("nvpf:label").t(messages.getString("PrivGroupKaminoLabel")).up()
          .e("nvpf:summary").t(messages.getString("PrivGroupKaminoSummary")).up()
          .up()
      .up()

      .e("nvpf:privilegeGroup").a("id", "Kamino.Datastore")
          .e("nvpf:resource").a("locale", locale)
          .e("nvpf:label").t(messages.getString("PrivGroupKamino.DatastoreLabel")).up()
          .e("nvpf:summary").t(messages.getString("PrivGroupKamino.DatastoreSummary")).up()
          .up()
      .up()
      ;
      // Serializes the whole document once. Passing null supplies no extra output properties, so
      // the serializer's defaults apply. From here on, requests never touch the builder.
      xmlDescriptor = xmlBuilder.asString(null);
      // Reached only when every bundle lookup and every builder call above has succeeded.
      logger.debug("Descriptor has been created.");
      // Writes the full descriptor at debug level, so you can check the exact XML being served
      // without issuing a request.
      logger.debug(xmlDescriptor);
    }
    catch(Exception e) {
      // Logged at fatal because the servlet cannot do anything useful without a descriptor.
      logger.fatal("static: Unable to create descriptor information.", e);
			logger.info(messages);
      // Fail class initialization if the xml descriptor can't be created.
      throw new RuntimeException(e);
    }
  }

  /**
   * Send the Nvpf descriptor to the output stream of the HTTP response.
   *
   * @param req   HttpServletRequest used to log the method and path which was requested.
   * @param resp  HttpServletResponse used to write the Nvpf descriptor xml to the output stream.
   * @throws ServletException
   * @throws IOException
   */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException {
    // Only reads the cached string, so many request threads can run this at once without sharing
    // any mutable state.
    try {
      // Logs the HTTP method and the servlet path. doGet is normally reached through GET, though
      // the servlet's default doHead also calls it.
      logger.debug("doGet: called via "+req.getMethod()+" requesting "+req.getServletPath());

      // getWriter throws IllegalStateException if the response's output stream was already
      // obtained. The catch below logs that case like any other failure.
      PrintWriter pwOut = resp.getWriter();
      // Writes the same prebuilt text for every request. Nothing from the request changes the
      // output.
      pwOut.print(xmlDescriptor);
      // Flushing commits the response, so the status and headers are sent along with the XML body.
      pwOut.flush();
    }
    catch (Exception e) {
      // The exception is logged and not rethrown, so doGet returns normally. The client then gets
      // whatever, if anything, had been written before the failure.
      logger.error("doGet: Unable to provide descriptor information.  Request for "+req.getServletPath()+" via "+req.getMethod()+" failed.", e);
    }
	}

  /**
   * Return the xml string used to describe this Nvpf extension.
   * @return string value of the xml description
   */
  @Override
  public String toString() {
    // Returns the same cached XML that doGet serves, so printing or logging the servlet object
    // shows the full descriptor.
    return xmlDescriptor;
  }

}
