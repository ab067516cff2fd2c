/*
 * Builds a fixed set of script texts, keyed first by upper-cased service name and then by
 * upper-cased script file name, and answers name lookups against one service's set. A static
 * initializer fills the only service map, BOX, once when the class is first initialized. Most
 * table scripts ending in .RSD declare columns and inputs, then map the methods GET, POST, DELETE
 * and MERGE to boxado operations, while the .RSB operation scripts set operationName and make one
 * boxadoExecuteOperation call. Instances come only from forService or forBox, which point the
 * instance's scripts field at the matching static map. getScript, hasScript and getScriptNames
 * then read that map, upper-casing any name they are given.
 */
package LorvaNia;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class maintains a catalog of built-in scripts that can be fetched at
 * runtime.
 */
public class RsbScriptCatalog {

	/**
	 * Outer key is the upper-cased service name; the inner map goes from the upper-cased script
	 * file name, suffix included, to the full script text. Only the static initializer writes to
	 * it. Every catalog created for the same service receives a reference to the same inner map,
	 * not a copy, and nothing in this class adds, removes or replaces entries after
	 * initialization.
	 */
	private static Hashtable<String, Hashtable<String, String>> serviceCatalogs;
	/**
	 * Starts as an empty map so that a catalog for an unknown service answers every lookup with
	 * null and lists no names, instead of failing. forService replaces this reference with the
	 * shared service map when the service is known. In that case the empty map made here is simply
	 * dropped, and the catalog sees exactly the entries the static initializer stored.
	 */
	private Hashtable<String, String> scripts = new Hashtable<String, String>();

	static {
		// Java runs this initializer once, when the class is first initialized, before any static
		// method of the class can run. That means serviceCatalogs and every script in it already
		// exist when forBox or forService reads them. The static methods need no lazy loading or
		// null check of their own.
		serviceCatalogs = new Hashtable<String, Hashtable<String, String>>();

		// ------------------------------------------------------------
		// Box
		// ------------------------------------------------------------

		Hashtable<String, String> box = new Hashtable<String, String>();

		// Holds each finished text between building it and storing it. It is reassigned for every
		// entry, so what later lookups see is the value stored in the map, not this variable.
		// Reassigning it for the next script does not change anything already put into box.
		String script;
		// The inner map is registered before any entry is added. That works because put stores the
		// reference, so entries added to box further down are visible through serviceCatalogs too.
		// The key is produced with toUpperCase so that it matches the key forService computes:
		// forService("box") and forService("Box") both look up BOX.
		serviceCatalogs.put("Box".toUpperCase(), box);

		// One builder variable serves every multi-part script. Each block below assigns it a fresh
		// StringBuilder, appends one string fragment at a time, converts the result to a String
		// and then clears it.
		StringBuilder sbh = null;

		// ------------ COLLABORATIONS ------------
		sbh = new StringBuilder();
		// Fragments are appended without newlines, so each stored script is one long line. The
		// tabs inside the literals become whitespace between or inside elements, which XML ignores
		// between elements and accepts between attributes. The namespace declaration on the root
		// element binds the rsb prefix used by every element below.
		sbh.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
		// The info element carries the table title and description. The attr children that follow
		// declare the table's columns, each with an xs:type, readonly and either key or required
		// flags, an other:outputname and, for nested values, an other:xpath. The input children
		// after them declare extra named values that are not columns.
		sbh.append("\t<rsb:info title=\"Collaborations\" description=\"Create, update, delete, and query the available Collaborations in Box.\">");
		sbh.append("\t\t<attr name=\"Id\"                  xs:type=\"string\"     readonly=\"true\"     key=\"true\"          other:outputname=\"ID\" \t\t\t\t\t                                                      desc=\"The Id of the collaboration.\"                                 />");
		// All date columns in Collaborations are typed datetime and marked readonly. The columns
		// marked readonly false are Status, Role, ItemId, ItemType, AccessibleById,
		// AccessibleByType and AccessibleByLogin, so these are the only ones this table text
		// declares as writable.
		sbh.append("\t\t<attr name=\"CreatedAt\"           xs:type=\"datetime\"   readonly=\"true\"     required=\"false\"    other:outputname=\"Created_At\" \t\t\t                                                      desc=\"The date the collaboration was created at.\"                   />");
		sbh.append("\t\t<attr name=\"ModifiedAt\"          xs:type=\"datetime\"   readonly=\"true\"     required=\"false\"    other:outputname=\"Modified_At\" \t\t                                                          desc=\"The date the collaboration was modified at.\"                  />");
		sbh.append("\t\t<attr name=\"AcknowledgedAt\"      xs:type=\"datetime\"   readonly=\"true\"     required=\"false\"    other:outputname=\"Acknowledged_At\" \t                                                          desc=\"The date the collaboration was acknowledged.\"                 />");
		// CreatedById is the first column here that reads a nested field. Its other:xpath,
		// created_by/id, names the id inside a created_by object, while its outputname,
		// Created_By_Id, is the flat name it is exposed under. ItemId, ItemType and the three
		// AccessibleBy columns follow the same pattern with item and accessible_by paths.
		sbh.append("\t\t<attr name=\"CreatedById\"         xs:type=\"string\"     readonly=\"true\"     required=\"false\"    other:outputname=\"Created_By_Id\" \t      other:xpath=\"created_by/id\"                             desc=\"The Id of the user that created the collaboration.\"           />");
		sbh.append("\t\t<attr name=\"Status\"              xs:type=\"string\"     readonly=\"false\"    required=\"false\"    other:outputname=\"Status\" \t\t\t\t                                                      desc=\"The status of the collaboration.\"                             />");
		// Role, ItemId, ItemType, AccessibleById and AccessibleByType are the five columns marked
		// required true in this table. Id is the key and is readonly, and Status and
		// AccessibleByLogin are writable but optional.
		sbh.append("\t\t<attr name=\"Role\"                xs:type=\"string\"     readonly=\"false\"    required=\"true\"     other:outputname=\"Role\" \t\t\t \t                                                          desc=\"The role of the user or group of the collaborator. Allowed values are editor, viewer, previewer, uploader, previewer uploader, viewer uploader, co-owner, or owner\"           />");
		sbh.append("\t\t<attr name=\"ItemId\"              xs:type=\"string\"     readonly=\"false\"    required=\"true\"     other:outputname=\"Item_Id\" \t\t\t        other:xpath=\"item/id\"                                   desc=\"The Id of the item the collaboration is related to.\"          />");
		sbh.append("\t\t<attr name=\"ItemType\"            xs:type=\"string\"     readonly=\"false\"    required=\"true\"     other:outputname=\"Item_Type\"\t\t\t      other:xpath=\"item/type\"                                 desc=\"The type of the item the collaboration is related to.\"        />");
		sbh.append("\t\t<attr name=\"AccessibleById\"      xs:type=\"string\"     readonly=\"false\"    required=\"true\"     other:outputname=\"Accessible_By_Id\" \t  other:xpath=\"accessible_by/id\"                          desc=\"The Id of the group/user that can access this collaboration.\" />");
		// AccessibleByType is the only Collaborations column with a values attribute, limiting it
		// to group or user. Its description refers to Accessible_By_Id, the outputname of the
		// column on the line before, not to the attr name AccessibleById.
		sbh.append("\t\t<attr name=\"AccessibleByType\"    xs:type=\"string\"     readonly=\"false\"    required=\"true\"     other:outputname=\"Accessible_By_Type\"   other:xpath=\"accessible_by/type\"  values=\"group,user\"   desc=\"The type of the entity of Accessible_By_Id.\"                  />");
		sbh.append("\t\t<attr name=\"AccessibleByLogin\"   xs:type=\"string\"     readonly=\"false\"    required=\"false\"    other:outputname=\"Accessible_By_Login\"  other:xpath=\"accessible_by/login\"                       desc=\"The login of the the Accessible_By_Id.\"                       />");
		// FolderId and GroupId are declared with input rather than attr. Unlike the columns above,
		// they carry no readonly, required or outputname attributes, only an xs:type,
		// other:mirrortooutput and a description.
		sbh.append("\t\t<input name=\"FolderId\"            xs:type=\"string\"                                                                                     other:mirrortooutput=\"true\"                             desc=\"The Id of the folder the collaboration is related to.\"        />");
		sbh.append("\t\t<input name=\"GroupId\"             xs:type=\"string\"                                                                                     other:mirrortooutput=\"true\"                             desc=\"The Id of the group the collaboration is related to.\"         />");
		// Every .RSD script except the Sys_ ones ends its info block with this Rows@Next input.
		// Its text says it is for paging through results and is not meant to be set by hand.
		sbh.append("\t\t<input name=\"Rows@Next\" description=\"This is used to page through multiple pages of results and should not be set manually.\"                                                                                                                                      />");
		sbh.append("\t</rsb:info>");
		// XPathByID is /json and XPath is /json/entries in most table scripts. UserEvents sets
		// both to /json/entries and SharedItems sets both to /json, so those two tables are the
		// exceptions to look for when changing these values.
		sbh.append("\t<rsb:set attr=\"XPathByID\"          value=\"/json\" />");
		sbh.append("\t<rsb:set attr=\"XPath\"              value=\"/json/entries\" />");
		// Four method blocks follow, each making one rsb:call whose output item, out, is pushed:
		// GET calls boxadoSelect, POST boxadoInsert, DELETE boxadoDelete and MERGE boxadoUpdate.
		// Later table scripts keep this pairing of method and operation but leave out the blocks
		// for methods they do not declare.
		sbh.append("\t<rsb:script method=\"GET\">");
		sbh.append("\t\t<rsb:call op=\"boxadoSelect\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\"/>");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t<rsb:script method=\"POST\">");
		sbh.append("\t\t<rsb:call op=\"boxadoInsert\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t<rsb:script method=\"DELETE\">");
		sbh.append("\t\t<rsb:call op=\"boxadoDelete\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t<rsb:script method=\"MERGE\">");
		sbh.append("\t\t<rsb:call op=\"boxadoUpdate\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		// The root element closes here with no leading whitespace, while several later scripts
		// close with a leading tab. Since fragments join into one line, that tab is only
		// whitespace after the last method block and makes no difference to the elements.
		sbh.append("</rsb:script>");

		// toString copies the builder's characters into a new String. The text stored on the next
		// step therefore stays intact when the builder is cleared right after.
		script = sbh.toString();
		// Keys are the upper-case file name with its extension. getScript upper-cases its
		// argument, so asking for collaborations.rsd or Collaborations.RSD finds this entry, while
		// asking for Collaborations without the suffix returns null.
		box.put("COLLABORATIONS.RSD", script);
		// Clearing the builder does not affect the String already stored. The next block also
		// assigns a new StringBuilder, so both the reset and the new instance leave the builder
		// empty before the next script starts.
		sbh.setLength(0);

		// ------------ COMMENTS ------------
		sbh = new StringBuilder();
		sbh.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
		// Comments declares all four methods, GET, DELETE, POST and MERGE, in that order, which
		// differs from the order in Collaborations. Order of method blocks varies between tables
		// throughout this initializer.
		sbh.append("\t<rsb:info title=\"Comments\" description=\"Create, update, delete, and query the available Comments in Box.\">");
		sbh.append("\t\t\t\t<attr name=\"Id\"             \txs:type=\"string\"    other:outputname=\"Id\"\t\t\t\t      readonly=\"true\"  \tkey=\"true\"  \t                                                      desc=\"The Id of the comment.\" \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t                                                                            />");
		// Message and TaggedMessage are both optional, and the description says to set only one of
		// them. Nothing in this class checks that, because the scripts are only stored and
		// returned as text.
		sbh.append("\t\t<attr name=\"Message\"        \txs:type=\"string\"    other:outputname=\"Message\"\t\t\t      readonly=\"false\"  required=\"false\"                                                      desc=\"The plain message of the comment. Use only this or tagged_message not both.\"                                                                                                    />");
		// TaggedMessage reads its value through other:xpath tagged_message, the field name the
		// Message description refers to. Its description gives the tag form @[USER_ID:USERNAME]
		// and says a tagged message without a proper tag gives an error.
		sbh.append("\t\t<attr name=\"TaggedMessage\"  \txs:type=\"string\"    other:outputname=\"Tagged_Message\"\t      readonly=\"false\"  required=\"false\"   other:xpath=\"tagged_message\"                       desc=\"The tagged message of the comment. Setting this as @[USER_ID:USERNAME] tags the user and notifies him. A tagged message that does not contain a proper tag will give an error.\" />");
		// ItemId and ItemType are the two required columns in Comments, both read from the nested
		// item object through item/id and item/type.
		sbh.append("\t\t<attr name=\"ItemId\"         \txs:type=\"string\"    other:outputname=\"Item_Id\"\t\t\t      readonly=\"false\"  required=\"true\"    other:xpath=\"item/id\"                              desc=\"The Id of the item the comment is targeted to.\"                                                                                                                                 />");
		// ItemType limits its values to file and comment, and its description confirms that a
		// comment can target either a file or another comment.
		sbh.append("\t\t<attr name=\"ItemType\"      \t\txs:type=\"string\"    other:outputname=\"Item_Type\"\t\t      readonly=\"false\"  required=\"true\"    other:xpath=\"item/type\"   values=\"file, comment\"   desc=\"The type of the item the comment is targeted to. This can be a file or another comment.\"                                                                                        />");
		sbh.append("\t\t<attr name=\"CreatedById\"        xs:type=\"string\"    other:outputname=\"Created_By_Id\"\t      readonly=\"true\"   required=\"false\"   other:xpath=\"created_by/id\"                        desc=\"The id of the user that created the item.\"                                                                                                                                      />");
		sbh.append("\t\t<attr name=\"CreatedByName\"      xs:type=\"string\"    other:outputname=\"Created_By_Name\"\t      readonly=\"true\"   required=\"false\"   other:xpath=\"created_by/name\"                      desc=\"The name of the user that created the item.\"                                                                                                                                    />");
		sbh.append("\t\t<attr name=\"CreatedByLogin\"     xs:type=\"string\"    other:outputname=\"Created_By_Login\"\t      readonly=\"true\"   required=\"false\"   other:xpath=\"created_by/login\"                     desc=\"The login user that created the item.\"                                                                                                                                          />");
		sbh.append("\t\t<attr name=\"CreatedAt\"      \txs:type=\"datetime\"  other:outputname=\"Created_At\"\t\t      readonly=\"true\"   required=\"false\"                                                      desc=\"The date the item was created.\"                                                                                                                                                 />");
		// FileID is an input marked readonly and not required. Its description says it ties a
		// query to a file and is not used when inserting into this table.
		sbh.append("\t\t<input name=\"FileID\" \t\t\txs:type=\"string\" \t\t                                      readonly=\"true\" \trequired=\"false\" \t desc=\"The File ID the comment is connected to, is not used to insert to this table.\"                                                                                                                                                     />");
		sbh.append("\t\t<input name=\"Rows@Next\"       description=\"This is used to page through multiple pages of results and should not be set manually.\"                                                                                                                                                                                                                                    />");
		sbh.append("\t</rsb:info>");
		sbh.append("\t\t<rsb:set attr=\"XPathByID\"       value=\"/json\" />");
		sbh.append("\t<rsb:set attr=\"XPath\"           value=\"/json/entries\" />");
		sbh.append("\t\t<rsb:script method=\"GET\">");
		sbh.append("\t\t<rsb:call op=\"boxadoSelect\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\"/>");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t\t<rsb:script method=\"DELETE\">");
		sbh.append("\t\t<rsb:call op=\"boxadoDelete\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t\t<rsb:script method=\"POST\">");
		sbh.append("\t\t<rsb:call op=\"boxadoInsert\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t\t<rsb:script method=\"MERGE\">");
		sbh.append("\t\t<rsb:call op=\"boxadoUpdate\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t</rsb:script>");

		script = sbh.toString();
		box.put("COMMENTS.RSD", script);
		sbh.setLength(0);

		// ------------ FILES ------------
		sbh = new StringBuilder();
		sbh.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
		// Files declares GET, DELETE and MERGE but no POST block, matching its description, which
		// leaves out create. The UploadFile and UploadFileVersion operation scripts further down
		// are the entries whose descriptions cover uploading files.
		sbh.append("\t<rsb:info title=\"Files\" description=\"Update, delete, and query the available Files in Box.\">");
		// SearchTerms carries other:urlname query and other:mirrortooutput and has no outputname,
		// unlike the columns after it. Folders and TrashedItems declare a SearchTerms column with
		// the same urlname.
		sbh.append("\t\t\t<attr name=\"SearchTerms\"          xs:type=\"string\"    other:urlname=\"query\"\t\t\t\t\t\treadonly=\"true\"   required=\"false\"                       other:mirrortooutput=\"true\"   desc=\"Query to search the files database.\"                                                                                                                    />");
		sbh.append("\t\t<attr name=\"Id\"                   xs:type=\"string\"    other:outputname=\"Id\"\t\t\t\t\t\treadonly=\"true\"   key=\"true\"                                                                                  desc=\"The Id of the file.\"                                                                                                                                    />");
		// Name is the only column marked required in Files. In this table Sha1, Etag, SequenceId
		// and Description are marked readonly false, whereas Folders marks its Etag and SequenceId
		// readonly true.
		sbh.append("\t\t<attr name=\"Name\"                 xs:type=\"string\"    other:outputname=\"Name\"\t\t\t\t\treadonly=\"false\"  required=\"true\"                                                                             desc=\"The name of the file.\"                                                                                                                                  />");
		sbh.append("\t\t<attr name=\"Sha1\"                 xs:type=\"string\"    other:outputname=\"Sha1\"\t\t\t\t\treadonly=\"false\"  required=\"false\"                                                                            desc=\"The SHA-1 encryption of the file.\"                                                                                                                      />");
		sbh.append("\t\t<attr name=\"Etag\"                 xs:type=\"string\"    other:outputname=\"Etag\"\t\t\t\t\treadonly=\"false\"  required=\"false\"                                                                            desc=\"The Etag of the file\"                                                                                                                                   />");
		sbh.append("\t\t<attr name=\"SequenceId\"           xs:type=\"string\"    other:outputname=\"Sequence_Id\"\t\t\treadonly=\"false\"  required=\"false\"                                                                            desc=\"The sequence Id of the file.\"                                                                                                                           />");
		sbh.append("\t\t<attr name=\"Description\"          xs:type=\"string\"    other:outputname=\"Description\"\t\t\treadonly=\"false\"  required=\"false\"                                                                            desc=\"The description of the file.\"                                                                                                                           />");
		// Size, CreatedAt and ModifiedAt each pair a urlname ending in _range with a flag:
		// other:sizerangecolumn for Size and other:daterangecolumn for the two dates. ModifiedAt's
		// urlname is updated_at_range, not a modified name. Folders and TrashedItems repeat these
		// three attributes with the same values.
		sbh.append("\t\t<attr name=\"Size\"                 xs:type=\"integer\"   other:outputname=\"Size\"\t\t\t\t\treadonly=\"true\"   required=\"false\"  other:urlname=\"size_range\"                  other:sizerangecolumn=\"true\"  desc=\"The size of the file.\"                                                                                                                                  />");
		sbh.append("\t\t<attr name=\"CreatedAt\"            xs:type=\"datetime\"  other:outputname=\"Created_At\"\t\t\t\treadonly=\"true\"   required=\"false\"  other:urlname=\"created_at_range\"            other:daterangecolumn=\"true\"  desc=\"The date the file was created at.\"                                                                                                                      />");
		sbh.append("\t\t<attr name=\"ModifiedAt\"           xs:type=\"datetime\"  other:outputname=\"Modified_At\"\t\t\treadonly=\"true\"   required=\"false\"  other:urlname=\"updated_at_range\"            other:daterangecolumn=\"true\"  desc=\"The date the file was modified at.\"                                                                                                                     />");
		sbh.append("\t\t<attr name=\"TrashedAt\"            xs:type=\"datetime\"  other:outputname=\"Trashed_At\"\t\t\t\treadonly=\"true\"   required=\"false\"                                                                            desc=\"The date the file was trashed at.\"                                                                                                                      />");
		sbh.append("\t\t<attr name=\"PurgedAt\"             xs:type=\"datetime\"  other:outputname=\"Purged_At\"\t\t\t\treadonly=\"true\"   required=\"false\"                                                                            desc=\"The date the file was purged at.\"                                                                                                                       />");
		sbh.append("\t\t<attr name=\"ContentCreatedAt\"     xs:type=\"datetime\"  other:outputname=\"Content_Created_At\"\t\treadonly=\"true\"   required=\"false\"                                                                            desc=\"The date the content of the file was created at.\"                                                                                                       />");
		sbh.append("\t\t<attr name=\"ContentModifiedAt\"    xs:type=\"datetime\"  other:outputname=\"Content_Modified_At\"\treadonly=\"true\"   required=\"false\"                                                                            desc=\"The date the content of the file was modified at.\"                                                                                                      />");
		sbh.append("\t\t<attr name=\"CreatedById\"          xs:type=\"string\"    other:outputname=\"Created_By_Id\"\t\t\treadonly=\"true\"   required=\"false\"                                                                            desc=\"The Id of the user that created the file.\"                                                                                                              />");
		sbh.append("\t\t<attr name=\"CreatedByName\"        xs:type=\"string\"    other:outputname=\"Created_By_Name\"\t\treadonly=\"true\"   required=\"false\"                                                                            desc=\"The Name of the user that created the file.\"                                                                                                            />");
		sbh.append("\t\t<attr name=\"CreatedByLogin\"       xs:type=\"string\"    other:outputname=\"Created_By_Login\"\t    readonly=\"true\"   required=\"false\"                                                                            desc=\"The Login of the user that created the file.\"                                                                                                           />");
		// SharedLink is writable here and exposed as Shared_Link_Url. Folders and TrashedItems use
		// the same outputname for their SharedLink column, and SharedItems uses it for its Url
		// column.
		sbh.append("\t\t<attr name=\"SharedLink\"           xs:type=\"string\"    other:outputname=\"Shared_Link_Url\"\t\treadonly=\"false\"  required=\"false\"                                                                            desc=\"The shared url of the file.\"                                                                                                                            />");
		sbh.append("\t\t<attr name=\"ModifiedById\"         xs:type=\"string\"    other:outputname=\"Modified_By_Id\"\t\t\treadonly=\"true\"   required=\"false\"                                                                            desc=\"The Id of the user that last modified the file.\"                                                                                                        />");
		sbh.append("\t\t<attr name=\"ModifiedByName\"       xs:type=\"string\"    other:outputname=\"Modified_By_Name\"\t\treadonly=\"true\"   required=\"false\"                                                                            desc=\"The Name of the user that last modified the file.\"                                                                                                      />");
		sbh.append("\t\t<attr name=\"ModifiedByLogin\"      xs:type=\"string\"    other:outputname=\"Modified_By_Login\"\t\treadonly=\"true\"   required=\"false\"                                                                            desc=\"The Login of the user that last modified the file.\"                                                                                                     />");
		// OwnedById uses urlname Owner_User_Ids, the same request name the OwnerUserIDs input
		// further down uses. That gives two declarations in this script mapped to that one name.
		sbh.append("\t\t<attr name=\"OwnedById\"            xs:type=\"string\"    other:outputname=\"Owned_By_Id\"\t\t\treadonly=\"false\"  required=\"false\"  other:urlname=\"Owner_User_Ids\"                                            desc=\"The Id of the user that owns the file.\"                                                                                                                 />");
		sbh.append("\t\t<attr name=\"OwnedByName\"          xs:type=\"string\"    other:outputname=\"Owned_By_Name\"\t\t\treadonly=\"false\"  required=\"false\"                                                                            desc=\"The Name of the user that owns the file.\"                                                                                                               />");
		sbh.append("\t\t<attr name=\"OwnedByLogin\"         xs:type=\"string\"    other:outputname=\"Owned_By_Login\"\t\t\treadonly=\"false\"  required=\"false\"                                                                            desc=\"The Login of the user that owns the file.\"                                                                                                              />");
		// ParentId is the only Files column with an other:xpath, parent/id. It carries
		// other:extraurlname Ancestor_folder_Ids instead of a plain urlname.
		sbh.append("\t\t<attr name=\"ParentId\"             xs:type=\"string\"    other:outputname=\"Parent_Id\"\t\t\t\treadonly=\"false\"  required=\"false\"  other:extraurlname=\"Ancestor_folder_Ids\"   other:xpath=\"parent/id\"      desc=\"The Id of the folder that contains the file.\"  \t                                                                                                        />");
		sbh.append("\t\t<attr name=\"ItemStatus\"           xs:type=\"string\"    other:outputname=\"Item_Status\"\t\t\treadonly=\"false\"  required=\"false\"                                                                            desc=\"The status of the file.\"                                                                                                                                />");
		// Scope, FileExtension, ContentTypes, OwnerUserIDs and AncestorfolderIDs are inputs. Each
		// is tied to a request name through other:urlname and each is marked readonly and not
		// required.
		sbh.append("\t\t\t\t<input name=\"Scope\"               xs:type=\"string\"    other:urlname=\"Scope\"  \t  \t\t\t\treadonly=\"true\"   required=\"false\"                                                                            desc=\"The scope of the search.\"                                                                                                                               />");
		sbh.append("\t\t<input name=\"FileExtension\"       xs:type=\"string\"    other:urlname=\"File_Extensions\"\t\t\treadonly=\"true\"   required=\"false\"                                                                            desc=\"The extension of the file.\"                                                                                                                             />");
		sbh.append("\t\t<input name=\"ContentTypes\"        xs:type=\"string\"    other:urlname=\"Content_types\"\t\t\t\treadonly=\"true\"   required=\"false\"                                                                            desc=\"The content to search the query at, separated by commas. This can contain a mixture of the following: name, file_content, description, comments, tags.\" />");
		sbh.append("\t\t<input name=\"OwnerUserIDs\"        xs:type=\"string\"    other:urlname=\"Owner_User_Ids\"\t\t\treadonly=\"true\"   required=\"false\"                                                                            desc=\"The Ids of the owners to limit the search to, separated by a comma.\"                                                                                    />");
		sbh.append("\t\t<input name=\"AncestorfolderIDs\"   xs:type=\"string\"    other:urlname=\"Ancestor_Folder_Ids\"\t\treadonly=\"true\"   required=\"false\"                                                                            desc=\"The Ids of the folders to limit the search to, separated by a comma.\"                                                                                   />");
		sbh.append("\t\t<input name=\"Rows@Next\"           description=\"This is used to page through multiple pages of results and should not be set manually.\"/>");
		sbh.append("\t</rsb:info>");
		sbh.append("\t\t<rsb:set attr=\"XPathByID\"           value=\"/json\" />");
		sbh.append("\t<rsb:set attr=\"XPath\"               value=\"/json/entries\" />");
		// SearchTable true together with SearchTableCrit type=file sets Files apart from Folders,
		// which keeps the same settings but uses type=folder. TrashedItems also sets SearchTable
		// but uses a trash criterion instead of a type.
		sbh.append("\t<rsb:set attr=\"SearchTable\"         value=\"true\" />");
		sbh.append("\t<rsb:set attr=\"SearchTableCrit\"     value=\"type=file\" />");
		sbh.append("\t\t<rsb:script method=\"GET\">");
		sbh.append("\t\t<rsb:call op=\"boxadoSelect\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\"/>");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t\t<rsb:script method=\"DELETE\">");
		sbh.append("\t\t<rsb:call op=\"boxadoDelete\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t\t<rsb:script method=\"MERGE\">");
		sbh.append("\t\t<rsb:call op=\"boxadoUpdate\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t</rsb:script>");

		script = sbh.toString();
		box.put("FILES.RSD", script);
		sbh.setLength(0);

		// ------------ FOLDERS ------------
		sbh = new StringBuilder();
		sbh.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
		// Folders declares all four methods, unlike Files. Its column list largely mirrors Files,
		// with Access added, Sha1 absent, and ParentId made required with a default.
		sbh.append("\t<rsb:info title=\"Folders\" description=\"Create, update, delete, and query the available Folders in Box.\">");
		sbh.append("\t\t<attr name=\"SearchTerms\"         xs:type=\"string\"    other:urlname=\"query\"\t                       readonly=\"true\"   required=\"false\"  other:mirrortooutput=\"true\"                                                                 desc=\"Query to search the folders database.\"                                                                                                                  />");
		sbh.append("\t\t<attr name=\"Id\"                  xs:type=\"string\"    other:outputname=\"Id\" \t\t\t\t\t               readonly=\"true\"   key=\"true\"                                                                                                    desc=\"The Id of the folder.\"                                                                                                                                  />");
		sbh.append("\t\t<attr name=\"Name\"                xs:type=\"string\"    other:outputname=\"Name\" \t\t\t\t               readonly=\"false\"  required=\"true\"                                                                                               desc=\"The name of the folder.\"                                                                                                                                />");
		sbh.append("\t\t<attr name=\"Etag\"                xs:type=\"string\"    other:outputname=\"Etag\" \t\t\t\t               readonly=\"true\"   required=\"false\"                                                                                              desc=\"The Etag of the folder\"                                                                                                                                 />");
		sbh.append("\t\t<attr name=\"SequenceId\"          xs:type=\"string\"    other:outputname=\"Sequence_Id\" \t\t           readonly=\"true\"   required=\"false\"                                                                                              desc=\"The sequence Id of the folder.\"                                                                                                                         />");
		sbh.append("\t\t<attr name=\"Description\"         xs:type=\"string\"    other:outputname=\"Description\" \t\t           readonly=\"false\"  required=\"false\"                                                                                              desc=\"The description of the folder.\"                                                                                                                         />");
		// Access reads a nested field through other:xpath Folder_Upload_Email/Access and lists
		// open, collaborators and null as allowed values. In that list null is the literal word,
		// so it is one of three accepted strings, not a missing value.
		sbh.append("\t\t<attr name=\"Access\"   \t\t\t     xs:type=\"string\"    other:outputname=\"Folder_Upload_Email_Access\" readonly=\"false\"  required=\"false\"  other:xpath=\"Folder_Upload_Email/Access\"   values=\"open, collaborators, null\"               desc=\"The email access of this folder to.\"                                                                                                                    />");
		sbh.append("\t\t<attr name=\"Size\"                xs:type=\"integer\"   other:outputname=\"Size\" \t\t\t\t               readonly=\"true\"   required=\"false\"  other:urlname=\"size_range\"                 other:sizerangecolumn=\"true\"                     desc=\"The size of the file.\"                                                                                                                                  />");
		sbh.append("\t\t<attr name=\"CreatedAt\"           xs:type=\"datetime\"  other:outputname=\"Created_At\" \t\t\t           readonly=\"true\"   required=\"false\"  other:urlname=\"created_at_range\"           other:daterangecolumn=\"true\"                     desc=\"The date the file was created at.\"                                                                                                                      />");
		sbh.append("\t\t<attr name=\"ModifiedAt\"          xs:type=\"datetime\"  other:outputname=\"Modified_At\" \t\t           readonly=\"true\"   required=\"false\"  other:urlname=\"updated_at_range\"           other:daterangecolumn=\"true\"                     desc=\"The date the file was modified at.\"                                                                                                                     />");
		sbh.append("\t\t<attr name=\"TrashedAt\"           xs:type=\"datetime\"  other:outputname=\"Trashed_At\" \t\t\t           readonly=\"true\"   required=\"false\"                                                                                              desc=\"The date the folder was trashed at.\"                                                                                                                    />");
		sbh.append("\t\t<attr name=\"PurgedAt\"            xs:type=\"datetime\"  other:outputname=\"Purged_At\" \t\t\t           readonly=\"true\"   required=\"false\"                                                                                              desc=\"The date the folder was purged at.\"                                                                                                                     />");
		sbh.append("\t\t<attr name=\"ContentCreatedAt\"    xs:type=\"datetime\"  other:outputname=\"Content_Created_At\"         readonly=\"true\"   required=\"false\"                                                                                              desc=\"The date the content of the folder was created at.\"                                                                                                     />");
		sbh.append("\t\t<attr name=\"ContentModifiedAt\"   xs:type=\"datetime\"  other:outputname=\"Content_Modified_At\"        readonly=\"true\"   required=\"false\"                                                                                              desc=\"The date the content of the folder was modified at.\"                                                                                                    />");
		sbh.append("\t\t<attr name=\"CreatedBy\"           xs:type=\"string\"    other:outputname=\"Created_By_Id\" \t\t         readonly=\"true\"   required=\"false\"                                                                                              desc=\"The Id of the user that created the folder.\"                                                                                                            />");
		sbh.append("\t\t<attr name=\"CreatedByName\"       xs:type=\"string\"    other:outputname=\"Created_By_Name\"\t\t         readonly=\"true\"   required=\"false\"                                                                                              desc=\"The Name of the user that created the folder.\"                                                                                                          />");
		sbh.append("\t\t<attr name=\"CreatedByLogin\"      xs:type=\"string\"    other:outputname=\"Created_By_Login\"\t         readonly=\"true\"   required=\"false\"                                                                                              desc=\"The Login of the user that created the folder.\"                                                                                                         />");
		sbh.append("\t\t<attr name=\"SharedLink\"          xs:type=\"string\"    other:outputname=\"Shared_Link_Url\" \t         readonly=\"false\"  required=\"false\"                                                                                              desc=\"The Id of the user that created the folder.\"                                                                                                            />");
		sbh.append("\t\t<attr name=\"ModifiedBy\"          xs:type=\"string\"    other:outputname=\"Modified_By_Id\" \t\t         readonly=\"true\"   required=\"false\"                                                                                              desc=\"The Id of the user that last modified the folder.\"                                                                                                      />");
		sbh.append("\t\t<attr name=\"ModifiedByName\"      xs:type=\"string\"    other:outputname=\"Modified_By_Name\"\t         readonly=\"true\"   required=\"false\"                                                                                              desc=\"The Name of the user that last modified the folder.\"                                                                                                    />");
		sbh.append("\t\t<attr name=\"ModifiedByLogin\"     xs:type=\"string\"    other:outputname=\"Modified_By_Login\"\t         readonly=\"true\"   required=\"false\"                                                                                              desc=\"The Login of the user that last modified the folder.\"                                                                                                   />");
		sbh.append("\t\t<attr name=\"OwnedById\"           xs:type=\"string\"    other:outputname=\"Owned_By_Id\" \t\t           readonly=\"false\"  required=\"false\"  other:urlname=\"Owner_User_Ids\"                                                              desc=\"The Id user that owns the folder.\"                                                                                                                      />");
		sbh.append("\t\t<attr name=\"OwnedByName\"         xs:type=\"string\"    other:outputname=\"Owned_By_Name\"\t\t           readonly=\"true\"   required=\"false\"                                                                                              desc=\"The Name of the user that owns the folder.\"                                                                                                             />");
		sbh.append("\t\t<attr name=\"OwnedByLogin\"        xs:type=\"string\"    other:outputname=\"Owned_By_Login\"\t\t         readonly=\"true\"   required=\"false\"                                                                                              desc=\"The Login of the user that owns the folder.\"                                                                                                            />");
		// ParentId is required and also carries other:defaultvalue 0. UploadFile's description
		// gives 0 as the root folder, so a default of 0 names the root when a script reader fills
		// this column from the default.
		sbh.append("\t\t<attr name=\"ParentId\"            xs:type=\"string\"    other:outputname=\"Parent_Id\" \t\t\t           readonly=\"false\"  required=\"true\"   other:extraurlname=\"Ancestor_Folder_Ids\"   other:xpath=\"parent/id\"  other:defaultvalue=\"0\"  desc=\"The Id of the folder that contains the folder.\"                                                                                                         />");
		// ItemStatus is readonly true here, while the Files column of the same name is readonly
		// false. OwnedByName and OwnedByLogin are likewise readonly in Folders but writable in
		// Files.
		sbh.append("\t\t<attr name=\"ItemStatus\"          xs:type=\"string\"    other:outputname=\"Item_Status\" \t\t           readonly=\"true\"   required=\"false\"                                                                                              desc=\"The status of the folder.\"                                                                                                                              />");
		sbh.append("\t\t<input name=\"Scope\"              xs:type=\"string\"    other:urlname=\"Scope\"\t\t\t\t\t               readonly=\"true\"   required=\"false\"                                                                                              desc=\"The scope of the search.\"                                                                                                                               />");
		sbh.append("\t\t<input name=\"ContentTypes\"       xs:type=\"string\"    other:urlname=\"Content_types\"\t\t\t           readonly=\"true\"   required=\"false\"                                                                                              desc=\"The content to search the query at, separated by commas. This can contain a mixture of the following: name, file_content, description, comments, tags.\" />");
		sbh.append("\t\t<input name=\"OwnerUserIDs\"       xs:type=\"string\"    other:urlname=\"Owner_User_Ids\"\t\t\t           readonly=\"true\"   required=\"false\"                                                                                              desc=\"The Ids of the owners to limit the search to, separated by a comma.\"                                                                                    />");
		sbh.append("\t\t<input name=\"AncestorfolderIDs\"  xs:type=\"string\"    other:urlname=\"Ancestor_Folder_Ids\"\t\t       readonly=\"true\"   required=\"false\"                                                                                              desc=\"The Ids of the folders to limit the search to, separated by a comma.\"                                                                                   />");
		sbh.append("\t\t<input name=\"Rows@Next\" description=\"This is used to page through multiple pages of results and should not be set manually.\"/>");
		sbh.append("\t</rsb:info>");
		sbh.append("\t<rsb:set attr=\"XPathByID\" value=\"/json\" />");
		sbh.append("\t<rsb:set attr=\"XPath\" value=\"/json/entries\" />");
		sbh.append("\t<rsb:set attr=\"SearchTable\" value=\"true\" />");
		// The type=folder criterion is the only difference between the fixed set statements of
		// Folders and Files. XPathByID, XPath and SearchTable carry the same values in both.
		sbh.append("\t<rsb:set attr=\"SearchTableCrit\" value=\"type=folder\" />");
		sbh.append("\t<rsb:script method=\"GET\">");
		sbh.append("\t\t<rsb:call op=\"boxadoSelect\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\"/>");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t<rsb:script method=\"DELETE\">");
		sbh.append("\t\t<rsb:call op=\"boxadoDelete\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t<rsb:script method=\"POST\">");
		sbh.append("\t\t<rsb:call op=\"boxadoInsert\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t<rsb:script method=\"MERGE\">");
		sbh.append("\t\t<rsb:call op=\"boxadoUpdate\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("</rsb:script>");

		script = sbh.toString();
		box.put("FOLDERS.RSD", script);
		sbh.setLength(0);

		// ------------ GROUPS ------------
		sbh = new StringBuilder();
		sbh.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
		// Groups declares all four methods, and none of its columns uses other:xpath. Each value
		// is read from a top-level field name given by its outputname.
		sbh.append("\t<rsb:info title=\"Groups\" description=\"Create, update, delete, and query the available Groups in Box.\">");
		sbh.append("\t\t\t\t<attr name=\"ID\"                        xs:type=\"string\"    readonly=\"true\"   other:outputname=\"Id\" \t\t\t\t\t\t        key=\"true\"        desc=\"The Id of the group.\"                                                                   />");
		// Name is the only required column in Groups. CreatedAt and ModifiedAt describe themselves
		// as returned only when an Id is specified.
		sbh.append("\t\t<attr name=\"Name\"                      xs:type=\"string\"    readonly=\"false\"  other:outputname=\"Name\" \t\t\t\t\t        required=\"true\"   desc=\"The name of the group.\"                                                                 />");
		// Provenance and ExternalSyncIdentifier are optional, writable text columns whose
		// descriptions tie them to an external source for the group.
		sbh.append("\t\t<attr name=\"Provenance\"                xs:type=\"string\"    readonly=\"false\"  other:outputname=\"Provenance\"\t\t\t\t        required=\"false\"  desc=\"Typically used to track the external source where the group is coming from.\"            />");
		sbh.append("\t\t<attr name=\"ExternalSyncIdentifier\"    xs:type=\"string\"    readonly=\"false\"  other:outputname=\"External_Sync_Identifier\"        required=\"false\"  desc=\"Typically used as a group identifier for groups coming from an external source.\"        />");
		sbh.append("\t\t<attr name=\"Description\"               xs:type=\"string\"    readonly=\"false\"  other:outputname=\"Description\" \t\t\t        required=\"false\"  desc=\"The description of the group.\"                                                          />");
		sbh.append("\t\t<attr name=\"InvitabilityLevel\"         xs:type=\"string\"    readonly=\"false\"  other:outputname=\"Invitability_Level\" \t\t        required=\"false\"  desc=\"Specifies who can invite this group to folders.\"                                        />");
		sbh.append("\t\t<attr name=\"MemberViewabilityLevel\"    xs:type=\"string\"    readonly=\"false\"  other:outputname=\"Member_Viewability_Level\"        required=\"false\"  desc=\"Specifies who can view the members of this group.\"                                      />");
		sbh.append("\t\t<attr name=\"CreatedAt\"                 xs:type=\"datetime\"  readonly=\"true\"   other:outputname=\"Created_At\" \t\t\t\t        required=\"false\"  desc=\"The date the group was created at, you need to specify an Id to recieve this column.\"   />");
		sbh.append("\t\t<attr name=\"ModifiedAt\"                xs:type=\"datetime\"  readonly=\"true\"   other:outputname=\"Modified_At\" \t\t            required=\"false\"  desc=\"The date the group was modified at, you need to specify an Id to recieve this column.\"  />");
		sbh.append("\t\t\t<input name=\"Rows@Next\"                description=\"This is used to page through multiple pages of results and should not be set manually.\"                                                                                               />");
		sbh.append("\t</rsb:info>");
		sbh.append("\t<rsb:set attr=\"XPathByID\" \t               value=\"/json\" />");
		sbh.append("\t<rsb:set attr=\"XPath\" \t\t               value=\"/json/entries\" />");
		sbh.append("\t\t<rsb:script method=\"GET\">");
		sbh.append("\t\t<rsb:call op=\"boxadoSelect\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\"/>");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t\t<rsb:script method=\"POST\">");
		sbh.append("\t\t<rsb:call op=\"boxadoInsert\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t\t<rsb:script method=\"DELETE\">");
		sbh.append("\t\t<rsb:call op=\"boxadoDelete\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t\t<rsb:script method=\"MERGE\">");
		sbh.append("\t\t<rsb:call op=\"boxadoUpdate\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t</rsb:script>");

		script = sbh.toString();
		box.put("GROUPS.RSD", script);
		sbh.setLength(0);

		// ------------ MEMBERSHIPS ------------
		sbh = new StringBuilder();
		sbh.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
		// UserId and GroupId are the two required Memberships columns, each reading a nested id
		// through other:xpath. Memberships also writes spaces around the equals sign in several
		// attributes, for example other:outputname = "Created_At", which XML allows.
		sbh.append("\t<rsb:info title=\"Memberships\" description=\"Create, update, delete, and query the available Memberships in Box.\">");
		// Id and Role carry no other:outputname, unlike every other column in this table, which
		// all have one.
		sbh.append("\t\t\t\t<attr name=\"Id\"           xs:type=\"string\"    readonly=\"true\"   key=\"true\"                                                                           desc=\"The Id of the membership.\"                                                                      />");
		sbh.append("\t\t<attr name=\"Role\"         xs:type=\"string\"    readonly=\"false\"  required=\"false\"                                                                     desc=\"The role of the user that is in this membership.\"                                               />");
		sbh.append("\t\t<attr name=\"CreatedAt\"    xs:type=\"datetime\"  readonly=\"true\"   required=\"false\"  other:outputname = \"Created_At\"                                    desc=\"The date the membership was created at, you need to specify an Id to recieve this column.\"      />");
		sbh.append("\t\t<attr name=\"ModifiedAt\"   xs:type=\"datetime\"  readonly=\"true\"   required=\"false\"  other:outputname = \"Modified_At\"                                   desc=\"The date the membership was modified at, you need to specify an Id to recieve this column.\"     />");
		sbh.append("\t\t<attr name=\"UserName\"     xs:type=\"string\"    readonly=\"true\"   required=\"false\"  other:outputname = \"User_Name\"                                     desc=\"The name of the user of the membership.\"  \t\t\t                                           />");
		sbh.append("\t\t<attr name=\"UserLogin\"    xs:type=\"string\"    readonly=\"true\"   required=\"false\"  other:outputname = \"User_Login\"                                    desc=\"The login of the user of the membership.\"  \t\t\t                                           />");
		sbh.append("\t\t<attr name=\"UserId\"       xs:type=\"string\"    readonly=\"false\"  required=\"true\"   other:outputname = \"User_Id\"      other:xpath = \"user/id\"          desc=\"The id of the user of the membership.\"  \t\t\t                                                                     />");
		sbh.append("\t\t<attr name=\"GroupName\"    xs:type=\"string\" \t  readonly=\"false\"  required=\"false\"  other:outputname = \"Group_Name\"                                    desc=\"The group name of the membership.\"  \t\t\t\t                                               />");
		sbh.append("\t\t<attr name=\"GroupId\"      xs:type=\"string\" \t  readonly=\"false\"  required=\"true\"   other:outputname = \"Group_Id\"     other:xpath = \"group/id\"         desc=\"The group of the membership.\"  \t\t\t\t\t\t                                           />");
		sbh.append("\t\t\t<input name=\"Rows@Next\"   description=\"This is used to page through multiple pages of results and should not be set manually.\"                                                                                                                             />");
		sbh.append("\t</rsb:info>");
		sbh.append("\t\t<rsb:set attr=\"XPathById\"   value=\"/json\" />");
		sbh.append("\t<rsb:set attr=\"XPath\"       value=\"/json/entries\" />");
		sbh.append("\t\t<rsb:script method=\"GET\">");
		sbh.append("\t\t<rsb:call op=\"boxadoSelect\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\"/>");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t\t<rsb:script method=\"POST\">");
		sbh.append("\t\t<rsb:call op=\"boxadoInsert\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t\t<rsb:script method=\"DELETE\">");
		sbh.append("\t\t<rsb:call op=\"boxadoDelete\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t\t<rsb:script method=\"MERGE\">");
		sbh.append("\t\t<rsb:call op=\"boxadoUpdate\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t</rsb:script>");

		script = sbh.toString();
		box.put("MEMBERSHIPS.RSD", script);
		sbh.setLength(0);

		// ------------ SHAREDITEMS ------------
		sbh = new StringBuilder();
		sbh.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
		// SharedItems declares a single GET block and no other methods. Its columns carry no
		// readonly or required flags, and its key is ItemId, exposed under the outputname Id.
		sbh.append("\t<rsb:info title=\"SharedItems\" description=\"Query the available shared items in Box.\">");
		sbh.append("\t\t<attr name=\"Name\"\t  \t\t\t\t\t     xs:type=\"string\" \t\t\t\t\t      other:outputname=\"Name\" \t\t\t\t\t\t\t\t\t\t             desc=\"The name of the shared item.\"\t\t\t\t\t\t\t\t\t\t       />");
		sbh.append("\t\t<attr name=\"ItemId\"\t  \t\t\t\t     xs:type=\"string\" \t key=\"true\"\t  other:outputname=\"Id\" \t\t\t\t\t\t\t\t                   desc=\"The Id of the shared item.\"\t\t\t\t\t\t\t\t\t\t       />");
		sbh.append("\t\t<attr name=\"ItemType\"\t  \t\t\t     xs:type=\"string\" \t\t\t\t\t      other:outputname=\"Type\" \t\t\t\t\t\t\t\t\t\t             desc=\"The item type that the shared item points to.\"\t\t\t\t\t       />");
		sbh.append("\t\t<attr name=\"CreatedAt\"\t  \t\t     xs:type=\"string\" \t\t\t\t\t      other:outputname=\"Created_At\" \t\t\t\t\t\t\t\t           desc=\"The date the shared item was created at.\"\t\t\t\t\t\t\t       />");
		sbh.append("\t\t<attr name=\"Description\"\t  \t     xs:type=\"string\" \t\t\t\t\t      other:outputname=\"Description\" \t\t\t\t\t\t\t\t           desc=\"The description of the of the shared item.\"\t\t\t\t\t\t       />");
		sbh.append("\t\t<attr name=\"ModifiedAt\"\t  \t\t     xs:type=\"string\" \t\t\t\t\t      other:outputname=\"Modified_At\" \t\t\t\t\t\t\t\t           desc=\"The date the shared item was modified at.\"\t\t\t\t\t\t       />");
		sbh.append("\t\t<attr name=\"OwnedById\"\t  \t\t     xs:type=\"string\" \t\t\t\t\t      other:outputname=\"Owned_By_Id\" \t\t\t\t\t\t\t\t           desc=\"The id of owner of the shared item.\"\t\t\t\t\t\t\t\t       />");
		sbh.append("\t\t<attr name=\"OwnedByName\"\t  \t     xs:type=\"string\" \t\t\t\t\t      other:outputname=\"Owned_By_Name\" \t\t\t\t\t\t\t           desc=\"The name of owner of the shared item.\"\t\t\t\t\t\t\t       />");
		sbh.append("\t\t<attr name=\"OwnedByLogin\"\t  \t     xs:type=\"string\" \t\t\t\t\t      other:outputname=\"Owned_By_Login\"\t\t\t\t\t\t\t           desc=\"The login of owner of the shared item.\"\t\t\t\t\t\t\t       />");
		sbh.append("\t\t<attr name=\"ParentId\"\t  \t\t\t     xs:type=\"string\" \t\t\t\t\t      other:outputname=\"Parent_Id\" \t\t\t\t\t\t\t\t             desc=\"The id of the parent of the shared item.\"\t\t\t\t\t\t\t       />");
		sbh.append("\t\t<attr name=\"ParentName\"\t  \t\t     xs:type=\"string\" \t\t\t\t\t      other:outputname=\"Parent_Name\" \t\t\t\t\t\t\t\t           desc=\"The Name of the parent of the shared item.\"\t\t\t\t\t\t       />");
		sbh.append("\t\t<attr name=\"Access\"\t  \t\t\t\t     xs:type=\"string\" \t\t\t\t\t      other:outputname=\"Shared_Link_Access\" \t\t\t\t\t         desc=\"The availability of the shared item.\"\t\t\t\t\t\t\t\t       />");
		// Most columns here expose flattened shared-link fields, for example DownloadCount under
		// Shared_Link_Download_Count. None of the SharedItems columns uses other:xpath.
		sbh.append("\t\t<attr name=\"DownloadCount\"\t       xs:type=\"integer\" \t\t\t\t\t      other:outputname=\"Shared_Link_Download_Count\" \t         desc=\"The number of times the item was downloaded\"\t\t\t\t\t\t       />");
		sbh.append("\t\t<attr name=\"DownloadUrl\"\t  \t     xs:type=\"string\" \t\t\t\t\t      other:outputname=\"Shared_Link_Download_Url\" \t\t         desc=\"The url to download the item from.\"\t\t\t\t\t\t\t\t       />");
		sbh.append("\t\t<attr name=\"IsPasswordEnabled\"     xs:type=\"string\" \t\t\t\t\t      other:outputname=\"Shared_Link_Is_Password_Enabled\" \t\t   desc=\"If you need to specify a password to download the file or not.\"\t       />");
		sbh.append("\t\t<attr name=\"CanDownload\"\t  \t     xs:type=\"boolean\" \t\t\t\t\t      other:outputname=\"Shared_Link_Permissions_Can_Download\"  desc=\"If the item is available to download or not.\"\t\t\t\t\t\t       />");
		sbh.append("\t\t<attr name=\"CanPreview\"\t  \t\t     xs:type=\"boolean\" \t\t\t\t\t      other:outputname=\"Shared_Link_Permissions_Can_Preview\"   desc=\"If the item is available to preview or not.\"\t\t\t\t\t\t       />");
		sbh.append("\t\t<attr name=\"PreviewCount\"\t  \t     xs:type=\"integer\" \t\t\t\t\t      other:outputname=\"Shared_Link_Preview_Count\" \t\t\t\t     desc=\"The number of times the item was previewed.\"\t\t\t\t\t\t       />");
		sbh.append("\t\t<attr name=\"Url\"\t  \t\t\t\t\t     xs:type=\"string\" \t\t\t\t\t      other:outputname=\"Shared_Link_Url\" \t\t\t\t\t\t\t         desc=\"The preview url of the item.\"\t\t\t\t\t\t\t\t\t\t       />");
		sbh.append("\t\t<attr name=\"Size\"\t  \t\t\t\t\t     xs:type=\"long\" \t\t\t\t\t        other:outputname=\"Size\" \t\t\t\t\t\t\t\t\t\t             desc=\"The size of the item.\"\t\t\t\t\t\t\t\t\t\t\t          />");
		// SharedLink and SharedLinkPassword are inputs with other:urlignore set to true and no
		// urlname. No other table script shown uses other:urlignore.
		sbh.append("\t\t<input name=\"SharedLink\"\t\t\t\t   xs:type=\"string\" \t              other:urlignore=\"true\"\t\t                               desc=\"The shared link to query.\"\t\t\t\t\t\t\t\t\t\t\t   />");
		sbh.append("\t\t<input name=\"SharedLinkPassword\"\t xs:type=\"string\" \t              other:urlignore=\"true\"\t\t                               desc=\"The password of shared link.\"\t\t\t\t\t\t\t\t\t\t\t   />");
		sbh.append("\t\t<input name=\"Rows@Next\"                 description=\"This is used to page through multiple pages of results and should not be set manually.\"\t\t\t\t\t\t\t\t\t\t                                               />");
		sbh.append("\t</rsb:info>");
		sbh.append("\t<rsb:set attr=\"XPathByID\"           value=\"/json\" />");
		// Both XPath settings are /json here, whereas the list tables point XPath at
		// /json/entries.
		sbh.append("\t<rsb:set attr=\"XPath\"               value=\"/json\" />");
		sbh.append("\t<rsb:script method=\"GET\">");
		sbh.append("\t\t<rsb:call op=\"boxadoSelect\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\"/>");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t</rsb:script>");

		script = sbh.toString();
		box.put("SHAREDITEMS.RSD", script);
		sbh.setLength(0);

		// ------------ SYS_CONNECT ------------
		// Sys_Connect has no method blocks; its single call runs boxadoTestConnection whatever the
		// method.
		script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
				+ "  <rsb:info title=\"Sys_Connect\" "
				+ "description=\"This is a system table that you can use to test a connection.\">"
				+ "  </rsb:info>  "
				+ "  <rsb:call op=\"boxadoTestConnection\"/>"
				+ "  </rsb:script>";

		// Sys_Connect is built as a concatenated literal rather than through the builder, which
		// yields the same kind of single-line String. The builder is left as it was after the last
		// reset. The script's info block declares no columns or inputs.
		box.put("SYS_CONNECT.RSD", script);

		// ------------ SYS_DATA ------------
		// Each method passes the whole input set, _input, straight to its operation. The "*" input
		// accepts any column name, and Table is the only required input.
		script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
				+ "  <rsb:info title=\"Sys_Data\" "
				+ "description=\"This is a system table that provides data from the specified Box List. Normally you do not use "
				+ "this table directly. It is used when you access data from custom lists.\">"
				+ "    <input name=\"*\"                 desc=\"Input varies depending on the table.\" />"
				+ "    <input name=\"Table\"             desc=\"The name of the table.\" required=\"true\" />"
				+ "    <input name=\"SOQL\"              desc=\"Specifies the SOQL query to execute against the Box's servers. If this "
				+ "pseudo column is set from the WHERE clause it will take precedence over the original query.\" />"
				+ "    <input name=\"ExternalIdColumn\"  desc=\"Specifies the external Id column to use if performing an Insert. If this value "
				+ "is specified, an upsert will be used when the insert command is called.\" />"
				+ "  </rsb:info>  "
				+ "  <rsb:script method=\"GET\">"
				+ "    <rsb:push op=\"boxadoSelect\" input=\"_input\"/>"
				+ "  </rsb:script>"
				+ "  <rsb:script method=\"POST\">"
				+ "    <rsb:push op=\"boxadoInsert\" input=\"_input\"/>"
				+ "  </rsb:script>"
				+ "  <rsb:script method=\"MERGE\">"
				+ "    <rsb:push op=\"boxadoUpdate\" input=\"_input\"/>"
				+ "  </rsb:script>"
				+ "  <rsb:script method=\"DELETE\">"
				+ "    <rsb:push op=\"boxadoDelete\" input=\"_input\"/>"
				+ "  </rsb:script>"
				+ "  </rsb:script>";

		// Sys_Data's method blocks use rsb:push with an op attribute directly instead of an
		// rsb:call containing a push, which is how the other table scripts are written. Its
		// description says it is not normally queried directly.
		box.put("SYS_DATA.RSD", script);

		// ------------ SYS_TABLECOLUMNS ------------
		// Lists column metadata for the table named by the TableName input; the output columns are
		// the attrs in its info block.
		script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
				+ "  <rsb:info title=\"Sys_TableColumns\" description=\"This is a system table that lists the metadata of the table "
				+ "columns.\">"
				+ "    <attr name=\"ColumnName\"                             desc=\"The name of the column.\" />"
				+ "    <attr name=\"IsKey\"            xs:type=\"boolean\"     desc=\"Whether or not the column is a key.\"      />"
				+ "    <attr name=\"SystemDataType\"                         desc=\"The data type of the column.\" />"
				+ "    <attr name=\"IsReadOnly\"       xs:type=\"boolean\"     desc=\"Whether or not the column is read-only.\"  />"
				+ "    <attr name=\"IsNullable\"       xs:type=\"boolean\"     desc=\"Whether or not the column is nullable.\"   />"
				+ "    <attr name=\"IsDBGenerated\"    xs:type=\"string\"      desc=\"Whether or not the column will have a default value in Box.\"  />"
				+ "    <attr name=\"Description\"                            desc=\"The description of the column.\" />"
				+ "    <input name=\"TableName\"                             desc=\"The name of the table to describe.\" />"
				+ "  </rsb:info>  "
				+ "  <rsb:call op=\"boxadoListColumns\">"
				+ "    <rsb:push/>"
				+ "   </rsb:call>"
				+ "</rsb:script>";

		// Sys_TableColumns has one rsb:call outside any method block. Its only input, TableName,
		// is not marked required, and IsDBGenerated is typed string while the other Is columns are
		// typed boolean.
		box.put("SYS_TABLECOLUMNS.RSD", script);

		// ------------ SYS_TABLES ------------
		// Lists the available tables through boxadoListTables; the output columns are the attrs in
		// its info block.
		script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
				+ "  <rsb:info title=\"Sys_Tables\" description=\"This is a system table that provides a list of tables.\">"
				+ "        <attr name=\"Id\"           desc=\"The Id of the column.\" />"
				+ "    <attr name=\"SchemaName\"   desc=\"The name of the Schema.\" />"
				+ "    <attr name=\"CatalogName\"  desc=\"The name of the Catalogue.\" />"
				+ "    <attr name=\"Type\"         desc=\"Type of columns\" />  "
				+ "    <attr name=\"TableName\"    desc=\"The name of the table.\" />"
				+ "  </rsb:info>  "
				+ "  <rsb:call op=\"boxadoListTables\" >"
				+ "    <rsb:push />"
				+ "  </rsb:call>"
				+ "</rsb:script>";

		// Sys_Tables declares no inputs. Its five columns, Id, SchemaName, CatalogName, Type and
		// TableName, have no xs:type and no flags.
		box.put("SYS_TABLES.RSD", script);

		// ------------ TASKASSIGNMENTS ------------
		sbh = new StringBuilder();
		sbh.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
		// TaskAssignments declares all four methods. TaskId and AssignedToId are its required
		// columns, and TaskId is the one column here that also carries other:mirrortooutput.
		sbh.append("\t<rsb:info title=\"TaskAssignments\" description=\"Create, update, delete, and query the available Task Assignments in Box.\">");
		sbh.append("\t\t<attr name=\"Id\"               xs:type=\"string\"    readonly=\"true\"   key=\"true\"       \tother:outputname=\"Id\"  \t\t\t\t\t                                                                          desc=\"The Id of the task assignment.\"            \t\t\t\t\t\t     />");
		sbh.append("\t\t<attr name=\"TaskId\"           xs:type=\"string\"    readonly=\"false\"  required=\"true\"  \tother:outputname=\"Task_Id\"  \t\t\t    other:xpath=\"task/id\"         other:mirrortooutput=\"true\"             desc=\"The Id of the task to assign.\"                 \t\t\t\t\t     />");
		sbh.append("\t\t<attr name=\"AssignedToId\"     xs:type=\"string\"    readonly=\"false\"  required=\"true\"  \tother:outputname=\"Assigned_To_Id\"  \t\tother:xpath=\"assign_to/id\"                                                desc=\"The Id of the user to assign the task to.\"            \t             />");
		sbh.append("\t\t<attr name=\"AssignedToName\"   xs:type=\"string\"    readonly=\"false\"  required=\"false\"    other:outputname=\"Assigned_To_Name\"  \t                                                                          desc=\"The Name of the user the task is assigned to.\"                       />");
		sbh.append("\t\t<attr name=\"AssignedToLogin\"  xs:type=\"string\"    readonly=\"false\"  required=\"false\"    other:outputname=\"Assigned_To_Login\"                                                                              desc=\"The Login of the user the task is assigned to.\"                      />");
		sbh.append("\t\t<attr name=\"ItemType\"         xs:type=\"string\"    readonly=\"false\"  required=\"false\"    other:outputname=\"Item_Type\"                                                                                      desc=\"The the type of the item the task assignment is connected to.\"    \t />");
		sbh.append("\t\t<attr name=\"ItemId\"           xs:type=\"string\"    readonly=\"false\"  required=\"false\"    other:outputname=\"Item_Id\"                                                                                        desc=\"The the id of the item the task assignment is connected to.\"    \t />");
		sbh.append("\t\t<attr name=\"ItemName\"         xs:type=\"string\"    readonly=\"false\"  required=\"false\"    other:outputname=\"Item_Name\"                                                                                      desc=\"The the name of the item the task assignment is connected to.\"    \t />");
		// This fragment begins with spaces rather than tabs. Because all fragments join into one
		// line, leading whitespace before an element does not change what the element declares.
		sbh.append("        <attr name=\"Message\"  \t\t  xs:type=\"string\"    readonly=\"false\"  required=\"false\"    other:outputname=\"Message\"  \t\t\t                                                                          desc=\"The message attached to the task assignment.\"                        />");
		sbh.append("\t\t<attr name=\"AssignedById\"     xs:type=\"string\"    readonly=\"false\"  required=\"false\" \tother:outputname=\"Assigned_By_Id\"  \t\tother:xpath=\"assigned_by/id\"                                              desc=\"The Id of the user that assigned the task.\"   \t\t\t\t\t     />");
		sbh.append("\t\t<attr name=\"AssignedByName\"   xs:type=\"string\"    readonly=\"false\"  required=\"false\" \tother:outputname=\"Assigned_By_Name\"  \t                                                                          desc=\"The Name of the user that assigned the task.\"   \t\t\t\t     />");
		sbh.append("\t\t<attr name=\"AssignedByLogin\"  xs:type=\"string\"    readonly=\"false\"  required=\"false\" \tother:outputname=\"Assigned_By_Login\"                                                                              desc=\"The Login of the user that assigned the task.\"   \t\t\t\t     />");
		sbh.append("\t\t<attr name=\"AssignedAt\"       xs:type=\"datetime\"  readonly=\"true\"   required=\"false\" \tother:outputname=\"Assigned_At\"  \t\t                                                                          desc=\"The date the task was assigned at.\"         \t\t\t\t\t\t />");
		sbh.append("\t\t<attr name=\"RemindedAt\"       xs:type=\"datetime\"  readonly=\"true\"   required=\"false\" \tother:outputname=\"Reminded_At\"  \t\t                                                                          desc=\"The date of the task reminder.\"             \t\t\t\t\t\t />");
		sbh.append("\t\t<attr name=\"CompletedAt\"      xs:type=\"datetime\"  readonly=\"true\"   required=\"false\" \tother:outputname=\"Completed_At\" \t\t                                                                          desc=\"The date the task was completed at.\"        \t\t\t\t\t\t />");
		// ResolutionState is the only TaskAssignments column with a values attribute, limiting it
		// to completed, incomplete, approved and rejected.
		sbh.append("\t\t<attr name=\"ResolutionState\"  xs:type=\"string\"    readonly=\"false\"  required=\"false\" \tother:outputname=\"Resolution_State\" \tvalues=\"completed, incomplete, approved, rejected\"                        desc=\"Determines if the task has been attended to or not.\"                 />");
		sbh.append("\t\t<input name=\"Rows@Next\"       description=\"This is used to page through multiple pages of results and should not be set manually.\"/>");
		sbh.append("\t</rsb:info>");
		sbh.append("\t\t<rsb:set attr=\"XPathByID\"       value=\"/json\" />");
		sbh.append("\t<rsb:set attr=\"XPath\"           value=\"/json/entries\" />");
		sbh.append("\t\t<rsb:script method=\"GET\">");
		sbh.append("\t\t<rsb:call op=\"boxadoSelect\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\"/>");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t\t<rsb:script method=\"DELETE\">");
		sbh.append("\t\t<rsb:call op=\"boxadoDelete\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t\t<rsb:script method=\"POST\">");
		sbh.append("\t\t<rsb:call op=\"boxadoInsert\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t\t<rsb:script method=\"MERGE\">");
		sbh.append("\t\t<rsb:call op=\"boxadoUpdate\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t</rsb:script>");

		script = sbh.toString();
		box.put("TASKASSIGNMENTS.RSD", script);
		sbh.setLength(0);

		// ------------ TASKS ------------
		sbh = new StringBuilder();
		sbh.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
		// Tasks declares all four methods. ItemId is its only required column and also the only
		// one with other:mirrortooutput, and the key Id is exposed under the outputname ID.
		sbh.append("\t<rsb:info title=\"Tasks\" description=\"Create, update, delete, and query the available Tasks in Box.\">");
		sbh.append("\t\t\t<attr name=\"Id\"            \t  xs:type=\"string\"    readonly=\"true\"   other:outputname=\"ID\" \t\t\t\t        key=\"true\"                                                                desc=\"The Id of the task.\"                                  />");
		sbh.append("\t\t<attr name=\"DueAt\"         \t  xs:type=\"datetime\"  readonly=\"false\"  other:outputname=\"Due_At\" \t\t\t      required=\"false\"                                                            desc=\"The date due of this task.\"                           />");
		sbh.append("\t\t<attr name=\"ItemId\"        \t  xs:type=\"string\"    readonly=\"false\"  other:outputname=\"Item_ID\" \t\t\t      required=\"true\"   other:xpath=\"item/id\"     other:mirrortooutput=\"true\"     desc=\"The Id of the item the task is targeted to.\"          />");
		sbh.append("\t\t<attr name=\"ItemType\"      \t  xs:type=\"string\"    readonly=\"false\"  other:outputname=\"Item_Type\" \t\t\t  required=\"false\"  other:xpath=\"item/type\"                                   desc=\"The type of the item the task is targeted to.\"        />");
		sbh.append("        <attr name=\"Action\"        \t  xs:type=\"string\"    readonly=\"false\"  other:outputname=\"Action\" \t\t\t      required=\"false\"                                                            desc=\"The action the task assignee will be prompted to do.\" />");
		sbh.append("\t\t<attr name=\"Message\"       \t  xs:type=\"string\"    readonly=\"false\"  other:outputname=\"Message\" \t\t\t      required=\"false\"                                                            desc=\"An optional message to include with the task.\"        />");
		sbh.append("\t\t<attr name=\"CreatedAt\"     \t  xs:type=\"datetime\"  readonly=\"true\"   other:outputname=\"Created_At\" \t\t      required=\"false\"                                                            desc=\"The date that the task was created at.\"               />");
		sbh.append("\t\t<attr name=\"CreatedById\"      xs:type=\"string\"    readonly=\"true\"   other:outputname=\"Created_By_Id\" \t\t  required=\"false\"  other:xpath=\"created_by/id\"                               desc=\"The id of user that created the task.\"                />");
		sbh.append("\t\t<attr name=\"CreatedByName\"    xs:type=\"string\"    readonly=\"true\"   other:outputname=\"Created_By_Name\" \t      required=\"false\"  \t\t\t\t\t\t\t                              desc=\"The name of the user that created the task.\"          />");
		sbh.append("\t\t<attr name=\"CreatedByLogin\"   xs:type=\"string\"    readonly=\"true\"   other:outputname=\"Created_By_Login\" \t  required=\"false\"  \t\t\t\t\t\t\t                              desc=\"The login of the user that created the task.\"         />");
		// IsCompleted is the one boolean column in Tasks and is writable. DueAt is the only
		// writable datetime column.
		sbh.append("\t\t<attr name=\"IsCompleted\"   \t  xs:type=\"boolean\"   readonly=\"false\"  other:outputname=\"Is_Completed\" \t\t  required=\"false\"                                                            desc=\"If the task has been completed or not.\"               />");
		sbh.append("\t\t\t\t<input name=\"Rows@Next\"       description=\"This is used to page through multiple pages of results and should not be set manually.\"                                                                                                                />");
		sbh.append("\t</rsb:info>");
		sbh.append("\t\t<rsb:set attr=\"XPathByID\"       value=\"/json\" />");
		sbh.append("\t<rsb:set attr=\"XPath\"           value=\"/json/entries\" />");
		sbh.append("\t\t<rsb:script method=\"GET\">");
		sbh.append("\t\t<rsb:call op=\"boxadoSelect\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\"/>");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t\t<rsb:script method=\"DELETE\">");
		sbh.append("\t\t<rsb:call op=\"boxadoDelete\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t\t<rsb:script method=\"POST\">");
		sbh.append("\t\t<rsb:call op=\"boxadoInsert\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t\t<rsb:script method=\"MERGE\">");
		sbh.append("\t\t<rsb:call op=\"boxadoUpdate\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t</rsb:script>");

		script = sbh.toString();
		box.put("TASKS.RSD", script);
		sbh.setLength(0);

		// ------------ TRASHEDITEMS ------------
		sbh = new StringBuilder();
		sbh.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
		// TrashedItems declares only GET and DELETE. Its columns carry neither readonly nor
		// required flags, leaving Id's key flag as the only flag in its column list.
		sbh.append("\t<rsb:info title=\"TrashedItems\" description=\"Delete and query the available TrashedItems in Box.\">");
		sbh.append("\t\t<attr name=\"SearchTerms\"           xs:type=\"string\"     \t\t\t\t   other:mirrortooutput=\"true\"             other:urlname=\"query\"                    \t\t\t\t\t\t\t             desc=\"Query to search the trashed items database.\"                         \t\t    />");
		sbh.append("\t\t<attr name=\"Id\"                    xs:type=\"string\"    key=\"true\"  other:outputname=\"Id\"\t\t\t\t\t\t\t                                                                         desc=\"The Id of the trashed item.\"                                          \t\t/>");
		sbh.append("\t\t<attr name=\"Name\"                  xs:type=\"string\"      \t\t\t\t   other:outputname=\"Name\"\t\t\t\t\t\t\t                                                                       desc=\"The name of the trashed item.\"                                        \t\t/>");
		sbh.append("    <attr name=\"Type\"                  xs:type=\"string\"      \t\t\t\t   other:outputname=\"Type\"  \t\t\t\t\t\t                                                desc=\"The type of the item can be trashed item or folder.\"                     \t    />");
		sbh.append("\t\t<attr name=\"Sha1\"                  xs:type=\"string\"      \t\t\t\t   other:outputname=\"Sha1\"\t\t\t\t\t\t\t                                                                       desc=\"The SHA-1 encryption of the trashed item.\"                            \t\t/>");
		sbh.append("\t\t<attr name=\"Etag\"                  xs:type=\"string\"      \t\t\t\t   other:outputname=\"Etag\"\t\t\t\t\t\t\t                                                                       desc=\"The Etag of the trashed item.\"                                        \t\t/>");
		sbh.append("\t\t<attr name=\"SequenceId\"            xs:type=\"string\"      \t\t\t\t   other:outputname=\"Sequence_Id\"\t\t\t\t\t                                                                     desc=\"The sequence Id of the trashed item.\"                                 \t\t/>");
		sbh.append("\t\t<attr name=\"Description\"           xs:type=\"string\"      \t\t\t\t   other:outputname=\"Description\"\t\t\t\t\t                                                                     desc=\"The description of the trashed item.\"                                 \t\t/>");
		sbh.append("\t\t<attr name=\"Size\"                  xs:type=\"integer\"     \t\t\t\t   other:outputname=\"Size\"\t\t\t\t\t\t\t   other:urlname=\"size_range\"            other:sizerangecolumn=\"true\"  desc=\"The size of the trashed item.\"                                        \t\t/>");
		sbh.append("\t\t<attr name=\"CreatedAt\"             xs:type=\"datetime\"   \t\t\t\t   other:outputname=\"Created_At\"\t\t\t\t\t other:urlname=\"created_at_range\"      other:daterangecolumn=\"true\"  desc=\"The date the trashed item was created at.\"                            \t\t/>");
		sbh.append("\t\t<attr name=\"ModifiedAt\"            xs:type=\"datetime\"   \t\t\t\t   other:outputname=\"Modified_At\"\t\t\t\t\t other:urlname=\"updated_at_range\"      other:daterangecolumn=\"true\"  desc=\"The date the trashed item was modified at.\"                           \t\t/>");
		sbh.append("\t\t<attr name=\"TrashedAt\"             xs:type=\"datetime\"    \t\t\t\t   other:outputname=\"Trashed_At\"\t\t\t\t\t                                                                     desc=\"The date the trashed item was trashed at.\"                            \t\t/>");
		sbh.append("\t\t<attr name=\"PurgedAt\"              xs:type=\"datetime\"    \t\t\t\t   other:outputname=\"Purged_At\"\t\t\t\t\t\t                                                                     desc=\"The date the trashed item was purged at.\"                             \t\t/>");
		sbh.append("\t\t<attr name=\"ContentCreatedAt\"      xs:type=\"datetime\"    \t\t\t\t   other:outputname=\"Content_Created_At\"\t\t                                                                   desc=\"The date the content of the trashed item was created at.\"             \t\t/>");
		sbh.append("\t\t<attr name=\"ContentModifiedAt\"     xs:type=\"datetime\"    \t\t\t\t   other:outputname=\"Content_Modified_At\"\t\t                                                                   desc=\"The date the content of the trashed item was modified at.\"            \t\t/>");
		sbh.append("\t\t<attr name=\"CreatedById\"           xs:type=\"string\"      \t\t\t\t   other:outputname=\"Created_By_Id\"\t\t\t\t\t                                                                   desc=\"The Id of the user that created the trashed item.\"                    \t\t/>");
		sbh.append("\t\t<attr name=\"CreatedByName\"         xs:type=\"string\"    \t\t\t\t   \t other:outputname=\"Created_By_Name\"\t\t   \t                                                                   desc=\"The Name of the user that created the trashed item..\"                         />");
		sbh.append("\t\t<attr name=\"CreatedByLogin\"        xs:type=\"string\"    \t\t\t\t     other:outputname=\"Created_By_Login\"\t                                                                       desc=\"The Login of the user that created the trashed item..\"                        />");
		sbh.append("\t\t<attr name=\"SharedLink\"            xs:type=\"string\"      \t\t\t\t   other:outputname=\"Shared_Link_Url\"\t\t\t\t                                                                   desc=\"The shared link of the user that created the trashed item.\"           \t\t/>");
		sbh.append("\t\t<attr name=\"ModifiedBy\"            xs:type=\"string\"      \t\t\t\t   other:outputname=\"Modified_By_Id\"\t\t\t\t                                                                   desc=\"The Id of the user that last modified the trashed item.\"              \t\t/>");
		sbh.append("\t\t<attr name=\"ModifiedByName\"        xs:type=\"string\"    \t\t\t\t     other:outputname=\"Modified_By_Name\"\t  \t                                                                   desc=\"The Name of the user that last modified the trashed item..\"                   />");
		sbh.append("\t\t<attr name=\"ModifiedByLogin\"       xs:type=\"string\"    \t\t\t\t     other:outputname=\"Modified_By_Login\"\t  \t                                                                   desc=\"The Login of the user that last modified the trashed item..\"                  />");
		sbh.append("\t\t<attr name=\"OwnedById\"             xs:type=\"string\"      \t\t\t\t   other:outputname=\"Owned_By_Id\"\t\t\t\t\t other:urlname=\"Owner_User_Ids\"                                      desc=\"The Id of the user that owns the trashed item.\"                       \t\t/>");
		sbh.append("\t\t<attr name=\"OwnedByName\"           xs:type=\"string\"    \t\t\t\t     other:outputname=\"Owned_By_Name\"\t\t  \t\t                                                                   desc=\"The Name of the user that owns the trashed item..\"                            />");
		sbh.append("\t\t<attr name=\"OwnedByLogin\"          xs:type=\"string\"    \t\t\t\t     other:outputname=\"Owned_By_Login\"  \t\t\t                                                                   desc=\"The Login of the user that owns the trashed item..\"                           />");
		// ParentId here uses a plain other:urlname, Ancestor_Folder_Ids, where Files and Folders
		// use extraurlname. OwnedById likewise uses urlname Owner_User_Ids, as it does in Files
		// and Folders.
		sbh.append("\t\t<attr name=\"ParentId\"              xs:type=\"string\"      \t\t\t\t   other:outputname=\"Parent_Id\"\t\t\t\t\t\t other:urlname=\"Ancestor_Folder_Ids\"                                 desc=\"The Id of the folder that contains the trashed item.\"                 \t\t/>");
		sbh.append("\t\t<attr name=\"ItemStatus\"            xs:type=\"string\"      \t\t\t\t   other:outputname=\"Item_Status\"\t\t\t\t\t                                                                     desc=\"The status of the trashed item.\"                                      \t\t/>");
		sbh.append("\t\t<input name=\"Scope\"                xs:type=\"string\"                other:urlname=\"Scope\"  \t\t\t\t\t                                                                           desc=\"The scope of the search.\"                                            \t\t\t/>");
		sbh.append("\t\t<input name=\"FileExtension\"        xs:type=\"string\"                other:urlname=\"File_Extensions\"\t\t\t                                                                       desc=\"The extension of the trashed item.\"                                    \t\t/>");
		// SearchContent maps to Content_types, the same request name that the ContentTypes input
		// uses in Files and Folders.
		sbh.append("\t\t<input name=\"SearchContent\"        xs:type=\"string\"                other:urlname=\"Content_types\"\t\t\t                                                                         desc=\"The content to search the query at, separated by commas.\"              \t\t/>");
		sbh.append("\t\t<input name=\"Rows@Next\"            description=\"This is used to page through multiple pages of results and should not be set manually.\"                                                                                                                         />");
		sbh.append("\t</rsb:info>");
		sbh.append("\t<rsb:set attr=\"XPathByID\" \t\t\t   value=\"/json\" />");
		sbh.append("\t<rsb:set attr=\"XPath\" \t\t\t\t   value=\"/json/entries\" />");
		sbh.append("\t<rsb:set attr=\"SearchTable\" \t\t   value=\"true\" />");
		// The fixed criterion trash_content=trashed_only limits every query to items in the trash.
		sbh.append("\t<rsb:set attr=\"SearchTableCrit\" \t   value=\"trash_content=trashed_only\" />");
		sbh.append("\t<rsb:script method=\"GET\">");
		sbh.append("\t\t<rsb:call op=\"boxadoSelect\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\"/>");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t<rsb:script method=\"DELETE\">");
		sbh.append("\t\t<rsb:call op=\"boxadoDelete\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		// The root element closes straight after the DELETE block, so TrashedItems has no POST or
		// MERGE text.
		sbh.append("</rsb:script>");

		script = sbh.toString();
		box.put("TRASHEDITEMS.RSD", script);
		sbh.setLength(0);

		// ------------ USEREVENTS ------------
		sbh = new StringBuilder();
		sbh.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
		// UserEvents declares only GET and exposes its key under Event_Id. SourceId, SourceType
		// and CreatedById read nested ids and types through source and created_by paths.
		sbh.append("\t<rsb:info title=\"UserEvents\" description=\"Query the available Events in Box.\">");
		sbh.append("\t\t\t\t<attr name=\"Id\"                  xs:type=\"string\"     key=\"true\"  other:outputname=\"Event_Id\"                                    \t\t\t\t\t\t\t\t\t\t   \t                            desc=\"The Id of the event.\"                                 />");
		sbh.append("\t\t<attr name=\"SourceId\"            xs:type=\"string\"      \t\t\t\t    other:outputname=\"Source_Id\" \t\t\t\tother:xpath=\"source/id\"                                        \t                    desc=\"The Id of the source that triggered the event.\"       />");
		sbh.append("\t\t<attr name=\"SourceType\"          xs:type=\"string\"      \t\t\t\t    other:outputname=\"Source_Type\" \t\t\t    other:xpath=\"source/type\"                                                          \tdesc=\"The type of the source that triggered the event.\"     />");
		sbh.append("\t\t<attr name=\"CreatedById\"         xs:type=\"string\"      \t\t\t\t    other:outputname=\"Created_By_Id\" \t\t\tother:xpath=\"created_by/id\"                                    \t                    desc=\"The Id of the user that created the event.\"           />");
		sbh.append("\t\t<attr name=\"CreatedByName\"       xs:type=\"string\"      \t\t\t\t    other:outputname=\"Created_By_Name\"\t \t\t\t                                  \t\t\t                                    desc=\"The Name of the user that created the event.\"         />");
		sbh.append("\t\t<attr name=\"CreatedByLogin\"      xs:type=\"string\"      \t\t\t\t    other:outputname=\"Created_By_Login\"\t \t\t                                \t \t\t\t                                    desc=\"The Login of the user that created the event.\"        />");
		// CreatedAt has no range urlname. Instead it names two request names, created_after
		// through other:ltoperatorurlname and created_before through other:stoperatorurlname.
		sbh.append("\t\t<attr name=\"CreatedAt\"           xs:type=\"datetime\"    \t\t\t\t    other:outputname=\"Created_At\" \t\t\t    other:ltoperatorurlname=\"created_after\"  other:stoperatorurlname=\"created_before\"   desc=\"The date the event was created at.\"                   />");
		sbh.append("\t\t<attr name=\"RecordedAt\"          xs:type=\"datetime\"    \t\t\t\t    other:outputname=\"Recorded_At\" \t\t\t    \t\t\t                                 \t \t\t\t                        desc=\"The date the event was recorded at.\"                  />");
		sbh.append("\t\t<attr name=\"SessionId\"           xs:type=\"string\"      \t\t\t\t    other:outputname=\"Session_Id\" \t\t\t    \t\t\t                                 \t \t\t\t                        desc=\"The Id of the session of the event.\"                  />");
		sbh.append("\t\t<attr name=\"EventType\"           xs:type=\"string\"      \t\t\t\t    other:outputname=\"Event_type\" \t\t\t      \t\t\t                                 \t \t\t\t                        desc=\"The type of the event.\"                               />");
		// StreamType is an input that also carries an other:outputname. It limits its values to
		// all, changes, sync and admin_logs.
		sbh.append("\t\t\t\t<input name=\"StreamType\"         xs:type=\"string\"     \t\t\t\t    other:outputname=\"Stream_Type\" \t\t\t    values=\"all,changes,sync,admin_logs\"                                                desc=\"The type of events to stream.\"                        />");
		sbh.append("\t\t\t\t<input name=\"Rows@Next\"          description=\"This is used to page through multiple pages of results and should not be set manually.\"/>");
		sbh.append("\t</rsb:info>");
		// XPathByID is /json/entries here, the same as XPath, unlike most tables where it is
		// /json.
		sbh.append("\t\t<rsb:set attr=\"XPathByID\"          value=\"/json/entries\" />");
		sbh.append("\t<rsb:set attr=\"XPath\"              value=\"/json/entries\" />");
		sbh.append("\t\t<rsb:script method=\"GET\">");
		sbh.append("\t\t<rsb:call op=\"boxadoSelect\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\"/>");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("</rsb:script>");

		script = sbh.toString();
		box.put("USEREVENTS.RSD", script);
		sbh.setLength(0);

		// ------------ USERS ------------
		sbh = new StringBuilder();
		sbh.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
		// Users declares all four methods. Login and Name are its required columns, and only Id,
		// CreatedAt and ModifiedAt are readonly.
		sbh.append("\t<rsb:info title=\"Users\" description=\"Create, update, delete, and query the available Users in Box.\">");
		// Id's description says a select may pass the value me to get the user who is signed in.
		sbh.append("\t\t<attr   name=\"Id\"                                xs:type=\"string\"     readonly=\"true\"   other:outputname=\"Id\" \t\t\t\t\t\t\t                     key=\"true\"          desc=\"The Id of the user. When selecting you can set this to the value me to retrieve information for the logged-user.\"/>");
		sbh.append("\t\t<attr   name=\"Login\"                             xs:type=\"string\"     readonly=\"false\"  other:outputname=\"Login\" \t\t\t\t\t\t\t                   required=\"true\"     desc=\"The login of the user.\"                                                                                          />");
		sbh.append("\t\t<attr   name=\"Name\"                              xs:type=\"string\"     readonly=\"false\"  other:outputname=\"Name\" \t\t\t\t\t\t\t                   required=\"true\"     desc=\"The name of the user.\"                                                                                           />");
		// EnterpriseId's description says setting it to null removes the user from the enterprise.
		sbh.append("\t\t<attr   name=\"EnterpriseId\"                      xs:type=\"string\"     readonly=\"false\"  other:outputname=\"Enterprise_Id\" \t\t\t                   required=\"false\"    desc=\"The id of the user's enterprise. Set this to null to disassociate the user from the enterprise.\"                 />");
		sbh.append("\t\t<attr   name=\"Role\"                              xs:type=\"string\"     readonly=\"false\"  other:outputname=\"Role\" \t\t\t\t\t\t\t                   required=\"false\"    desc=\"The role of the user.\"                                                                                           />");
		sbh.append("\t\t<attr   name=\"Language\"                          xs:type=\"string\"     readonly=\"false\"  other:outputname=\"Language\" \t\t\t\t\t                   required=\"false\"    desc=\"The preferred language of the user.\"                                                                             />");
		sbh.append("\t\t<attr   name=\"IsSyncEnabled\"                     xs:type=\"boolean\"    readonly=\"false\"  other:outputname=\"Is_Sync_Enabled\" \t\t                   required=\"false\"    desc=\"If the user is allowed to use Box Sync or not.\"                                                                  />");
		sbh.append("\t\t<attr   name=\"JobTitle\"                          xs:type=\"string\"     readonly=\"false\"  other:outputname=\"Job_Title\" \t\t\t\t\t                   required=\"false\"    desc=\"The job title of the user.\"                                                                                      />");
		sbh.append("\t\t<attr   name=\"Phone\"                             xs:type=\"String\"     readonly=\"false\"  other:outputname=\"Phone\" \t\t\t\t\t\t\t                   required=\"false\"    desc=\"The phone of the user.\"                                                                                          />");
		sbh.append("\t\t<attr   name=\"Address\"                           xs:type=\"String\"     readonly=\"false\"  other:outputname=\"Address\" \t\t\t\t\t\t                   required=\"false\"    desc=\"The address of the user.\"                                                                                        />");
		// SpaceAmount, SpaceUsed and MaxUploadSize are typed long. Apart from these, the only long
		// column in any script here is Size in SharedItems.
		sbh.append("\t\t<attr   name=\"SpaceAmount\"                       xs:type=\"long\"       readonly=\"false\"  other:outputname=\"Space_Amount\" \t\t\t                   required=\"false\"    desc=\"The amount of space the user is allowed to use.\"                                                                 />");
		sbh.append("\t\t<attr   name=\"SpaceUsed\"                         xs:type=\"long\"       readonly=\"false\"  other:outputname=\"Space_Used\" \t\t\t\t                   required=\"false\"    desc=\"The amount of space the user has used.\"                                                                          />");
		sbh.append("\t\t<attr   name=\"MaxUploadSize\"                     xs:type=\"long\"       readonly=\"false\"  other:outputname=\"Max_Upload_Size\" \t\t                   required=\"false\"    desc=\"The maximum upload size the user is allowed to upload.\"                                                          />");
		sbh.append("\t\t<attr   name=\"TrackingCodes\"                     xs:type=\"String\"     readonly=\"false\"  other:outputname=\"Tracking_Codes\" \t\t                   required=\"false\"    desc=\"The tracking codes of the user, separated by commas.\"                                                            />");
		sbh.append("\t\t<attr   name=\"CanSeeManagedUsers\"                xs:type=\"boolean\"    readonly=\"false\"  other:outputname=\"Can_See_Managed_Users\" \t\t\t           required=\"false\"    desc=\"The date the content of the user was created at.\"                                                                />");
		sbh.append("\t\t<attr   name=\"TimeZone\"                          xs:type=\"String\"     readonly=\"false\"  other:outputname=\"TimeZone\" \t\t\t\t\t\t\t               required=\"false\"    desc=\"The preferred timezone of the user.\"                                                                             />");
		sbh.append("\t\t<attr   name=\"IsExemptFromDeviceLimits\"          xs:type=\"boolean\"    readonly=\"false\"  other:outputname=\"Is_Exempt_From_Device_Limits\" \t       required=\"false\"    desc=\"If the user is exempt from device limitations or not.\"                                                           />");
		sbh.append("\t\t<attr   name=\"IsExemptFromLoginVerification\"     xs:type=\"boolean\"    readonly=\"false\"  other:outputname=\"Is_Exempt_From_Login_Verification\"     required=\"false\"    desc=\"If the user is exempt from login verification or not.\"                                                           />");
		sbh.append("\t\t<attr   name=\"AvatarURL\"                         xs:type=\"string\"     readonly=\"false\"  other:outputname=\"Avatar_URL\" \t\t\t\t\t\t               required=\"false\"    desc=\"The URL of the avatar of the user.\"                                                                              />");
		sbh.append("\t\t<attr   name=\"Status\"                            xs:type=\"string\"     readonly=\"false\"  other:outputname=\"Status\" \t\t\t\t\t\t\t                 required=\"false\"    desc=\"The status of the user.\"                                                                                         />");
		sbh.append("\t\t<attr   name=\"IsPasswordResetRequired\"           xs:type=\"boolean\"    readonly=\"false\"  other:outputname=\"Is_Password_Reset_Required\" \t\t       required=\"false\"    desc=\"If the user should be asked to change his password on the next login or not.\"                                    />");
		sbh.append("\t\t<attr   name=\"CreatedAt\"                         xs:type=\"datetime\"   readonly=\"true\"   other:outputname=\"Created_At\" \t\t\t\t\t\t               required=\"false\"    desc=\"The date the user was created.\"                                                                                  />");
		sbh.append("\t\t<attr   name=\"ModifiedAt\"                        xs:type=\"datetime\"   readonly=\"true\"   other:outputname=\"Modified_At\" \t\t\t\t\t\t               required=\"false\"    desc=\"The date the user was modified.\"                                                                                 />");
		sbh.append("\t\t<input  name=\"Rows@Next\"                         description=\"This is used to page through multiple pages of results and should not be set manually.\"/>");
		sbh.append("\t</rsb:info>");
		sbh.append("\t<rsb:set attr=\"XPathByID\"                          value=\"/json\" />");
		sbh.append("\t<rsb:set attr=\"XPath\"                              value=\"/json/entries\" />");
		sbh.append("\t<rsb:script method=\"GET\">");
		sbh.append("\t\t<rsb:call op=\"boxadoSelect\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\"/>");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t<rsb:script method=\"DELETE\">");
		sbh.append("\t\t<rsb:call op=\"boxadoDelete\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t<rsb:script method=\"POST\">");
		sbh.append("\t\t<rsb:call op=\"boxadoInsert\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("\t<rsb:script method=\"MERGE\">");
		sbh.append("\t\t<rsb:call op=\"boxadoUpdate\" output=\"out\">");
		sbh.append("\t\t\t<rsb:push item=\"out\" />");
		sbh.append("\t\t</rsb:call>");
		sbh.append("\t</rsb:script>");
		sbh.append("</rsb:script>");

		script = sbh.toString();
		box.put("USERS.RSD", script);
		sbh.setLength(0);

		// ------------ DownloadFile.rsb ------------
		sbh = new StringBuilder();

		// Each .RSB operation script sets operationName to its own operation and makes a single
		// boxadoExecuteOperation call. The operationName value is the main difference between the
		// call sections of these scripts.
		sbh.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
		// The title fragment ends with a space and the next fragment begins with tabs. After
		// joining, title and description are separated by whitespace, which XML requires between
		// attributes.
		sbh.append("\t<rsb:info title=\"DownloadFile\" ");
		sbh.append("\t\t\t\tdescription=\"Downloads a File.\">");
		// DownloadFile takes FileID and DownloadTo as inputs and declares Success as its one
		// output. Its inputs carry no required flag.
		sbh.append("\t\t<input  name=\"FileID\"       description=\"The Id of the file to download.\"                       />");
		sbh.append("\t\t<input  name=\"DownloadTo\"   description=\"Where to download the file.\"                           />");
		sbh.append("\t\t<output name=\"Success\"      description=\"Whether or not the file was successfully downloaded.\"  />");
		sbh.append("\t</rsb:info>  ");
		sbh.append("\t<rsb:set attr=\"operationName\"           value=\"DownloadFile\" />");
		// DownloadFile, ShareAnItem, UploadFile and UploadFileVersion name the call's output toout
		// and push that item. The three OAuth scripts make the call with no output name and a bare
		// push.
		sbh.append("\t<rsb:call op=\"boxadoExecuteOperation\" out=\"toout\">");
		sbh.append("\t\t<rsb:push item=\"toout\"/>");
		sbh.append("\t</rsb:call>");
		sbh.append("</rsb:script>");

		script = sbh.toString();
		// Operation scripts are stored under the .RSB suffix, so a lookup must include it. For
		// example, getScript("DownloadFile.rsb") upper-cases to DOWNLOADFILE.RSB and finds this
		// entry, while "DownloadFile.rsd" returns null.
		box.put("DOWNLOADFILE.RSB", script);
		sbh.setLength(0);

		// ------------ GetOAuthAccessToken.rsb ------------
		sbh = new StringBuilder();

		sbh.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
		// GetOAuthAccessToken's inputs are AuthMode, CallbackUrl, Scope and Verifier. Its outputs
		// are OAuthAccessToken, OAuthRefreshToken and ExpiresIn.
		sbh.append("\t<rsb:info title=\"GetOAuthAccessToken\" description=\"Gets an authentication token from Box.\">");
		// AuthMode allows APP and WEB and defaults to WEB. CallbackUrl's description says it is
		// needed only in WEB mode.
		sbh.append("      <input    name=\"AuthMode\"           description=\"The type of authentication mode to use. Select App for getting authentication tokens via a desktop app. Select Web for getting authentication tokens via a Web app.\"                                                  values=\"APP,WEB\"  default=\"WEB\"  />");
		sbh.append("    <input  \tname=\"CallbackUrl\"        description=\"The URL the user will be redirected to after authorizing your application. This value must match the Redirect URL you have specified in the Box app settings. Only needed when the AuthMode parameter is Web. \"                                        />");
		sbh.append("    <input   \tname=\"Scope\"              description=\"The scope or permissions you are requesting.\"                                                                                                                                                                                                          />");
		// Verifier's description names GetOAuthAuthorizationURL as the step whose callback returns
		// this value, linking the two operation scripts.
		sbh.append("    <input  \tname=\"Verifier\"           description=\"The verifier returned from Box after the user has authorized your app to have access to their data. This value will be returned as a parameter to the callback URL in GetOAuthAuthorizationURL.\"                                                   />");
		sbh.append("    <output \tname=\"OAuthAccessToken\"   description=\"The access token used for communication with Box.\"                                                                                                                                                                                                     />");
		sbh.append("    <output   name=\"OAuthRefreshToken\"  description=\"The OAuth refresh token. This is the same as the access token in case of Box.\"                                                                                                                                                                         />");
		// ExpiresIn's description is quoted with single quotes, which XML treats the same as
		// double quotes, and it keeps the Java literal free of escaped quotes. The description
		// gives -1 as meaning the token does not expire.
		sbh.append("    <output \tname=\"ExpiresIn\"          description='The remaining lifetime on the access token. A -1 denotes that it will not expire.'                                                                                                                                                                     />");
		sbh.append("    \t</rsb:info> ");
		sbh.append("\t<rsb:set attr=\"operationName\"           value=\"GetOAuthAccessToken\" />");
		sbh.append("\t<rsb:call op=\"boxadoExecuteOperation\">");
		sbh.append("\t\t<rsb:push />");
		sbh.append("\t</rsb:call>");
		sbh.append("\t</rsb:script>");

		script = sbh.toString();
		box.put("GETOAUTHACCESSTOKEN.RSB", script);
		sbh.setLength(0);

		// ------------ GetOAuthAuthorizationURL.rsb ------------
		sbh = new StringBuilder();

		sbh.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
		// GetOAuthAuthorizationURL defaults CallbackUrl to a local address. Grant_Type defaults to
		// code, with token as the other allowed value.
		sbh.append("\t<rsb:info title=\"GetOAuthAuthorizationURL\" description=\"Gets the authorization URL, which must be opened separately by the user to grant access to your application. Only needed when developing Web apps. You will request the auth token from this URL.\">");
		sbh.append("    \t<input  name=\"CallbackUrl\" description=\"The URL the user will be redirected to after authorizing your application. This value must match the Redirect URL in the Box app settings.\"   default=\"http://localhost:33333\"                        />");
		sbh.append("\t<input  name=\"Scope\"       description=\"A comma-separated list of scopes to request from the user. Please check the Box API for a list of available scopes.\"                                                                                  />");
		sbh.append("\t<input  name=\"Grant_Type\"  description=\"Authorization grant type.\"                                                                                                                 \t  values=\"code,token\"                 default=\"code\"      />");
		// URL is the only output of this script. Its description says it is opened in a browser to
		// obtain the verifier used by GetOAuthAccessToken.
		sbh.append("\t<output name=\"URL\"         desc=\"The authorization URL, entered into a Web browser to obtain the verifier token and authorize your app.\"                                                                                                      />");
		sbh.append("\t</rsb:info>  ");
		sbh.append("\t\t<rsb:set attr=\"operationName\"           value=\"GetOAuthAuthorizationURL\" />");
		sbh.append("\t<rsb:call op=\"boxadoExecuteOperation\">");
		sbh.append("\t\t<rsb:push />");
		sbh.append("\t</rsb:call>");
		sbh.append("\t</rsb:script>");

		script = sbh.toString();
		box.put("GETOAUTHAUTHORIZATIONURL.RSB", script);
		sbh.setLength(0);

		// ------------ RefreshOAuthAccessToken.rsb ------------
		script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
				+ "  <rsb:info title=\"RefreshOAuthAccessToken\" description=\"Refreshes the OAuth access token used for authentication with Box.\">"
				+ "      <input  name=\"OAuthRefreshToken\"  \tdesc=\"Set this to the token value that expired.\" required=\"true\" />"
				+ "\t    <output name=\"OAuthAccessToken\"  \t\tdesc='The authentication token returned from Box. This can be used in subsequent calls to other operations for this particular service.'/>"
				+ "    <output name=\"OAuthRefreshToken\" \t\tdesc='This is the same as the access token in the Box API.'/>"
				+ "    <output name=\"ExpiresIn\"         \t\tdesc='The remaining lifetime on the access token.'/>"
				+ "  </rsb:info>"
				+ "  <rsb:set attr=\"operationName\"           value=\"RefreshOAuthAccessToken\" />"
				+ "  <rsb:call op=\"boxadoExecuteOperation\">"
				+ "    <rsb:push/>"
				+ "  </rsb:call>"
				+ "\t</rsb:script>";

		// RefreshOAuthAccessToken declares OAuthRefreshToken as required, the only required input
		// among the .RSB scripts. It also lists OAuthRefreshToken again as an output.
		box.put("REFRESHOAUTHACCESSTOKEN.RSB", script);

		// ------------ ShareAnItem.rsb ------------
		sbh = new StringBuilder();

		// Share An Item wraps its call in an inner rsb:script element with no method attribute, as
		// UploadFile and UploadFileVersion do. DownloadFile places its call directly after the set
		// statement instead.
		sbh.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
		// The title here contains spaces, Share An Item, while the map key below is
		// SHAREANITEM.RSB. The stored key, not the title, is what getScript matches.
		sbh.append("\t<rsb:info title=\"Share An Item\" ");
		sbh.append("\t\t  description=\"Shares a File or a Folder.\">");
		sbh.append("\t\t<input  name=\"Item_ID\"              description=\"The Id of the item to share.\"                    />");
		// Access defaults to open and allows open, company, collaborators and null. Can_Preview
		// and Can_Download each default to true, and their descriptions limit them to open and
		// company access.
		sbh.append("\t\t<input  name=\"Access\"               description=\"Access property of the shared link.\" values=\"open, company, collaborators, null\"  default=\"open\" />");
		sbh.append("\t\t<input  name=\"Unshared_At\"          description=\"Date to delete the shared link.\"                 />");
		sbh.append("\t\t<input  name=\"Password\"             description=\"Password of the shared link.\"                    />");
		sbh.append("\t\t<input  name=\"Can_Preview\"          description=\"If the item should be available for preview.Can only be used with open and company access.\"  values=\"true,false\" default=\"true\"  />");
		sbh.append("\t\t<input  name=\"Can_Download\"         description=\"If the item should be available for download.Can only be used with open and company.\" values=\"true,false\" default=\"true\"  />");
		sbh.append("\t\t<output name=\"Url\"                  description=\"The newly created shared link for the item\"      />");
		sbh.append("\t\t<output name=\"Download_Url\"         description=\"The download URL for the item.\"                  />");
		sbh.append("\t\t<output name=\"Download_Count\"       description=\"How many times the item has been downloaded from this shared link.\"                 />");
		sbh.append("\t\t<output name=\"Is_Password_Enabled\"  description=\"If the URL is password-enabled or not.\"          />");
		// Unshared_At appears both as an input, the date the link is to be removed, and as an
		// output, the date the item was or will be unshared.
		sbh.append("\t\t<output name=\"Unshared_At\"          description=\"Date the item was or will be deleted.\"           />");
		sbh.append("\t\t<output name=\"Preview_Count\"        description=\"How many times the item has been previwed from this shared link.\"                  />");
		sbh.append("\t\t<output name=\"Effective_Access\"     description=\"Access level set by an admin.\"                   />");
		sbh.append("\t\t<output name=\"Success\"              description=\"Whether or not the file was successfully shared.\"/>");
		sbh.append("\t</rsb:info>");
		sbh.append("\t<rsb:set attr=\"operationName\"         value=\"ShareAnItem\" />");
		sbh.append("  <rsb:script>");
		sbh.append("\t<rsb:call op=\"boxadoExecuteOperation\" out=\"toout\">");
		sbh.append("\t\t<rsb:push item=\"toout\"/>");
		sbh.append("\t</rsb:call>");
		sbh.append("  </rsb:script>");
		sbh.append("</rsb:script>");

		script = sbh.toString();
		box.put("SHAREANITEM.RSB", script);
		sbh.setLength(0);

		// ------------ UploadFile.rsb ------------
		sbh = new StringBuilder();

		sbh.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
		// The title fragment ends with tabs and the next fragment starts directly with
		// description. Those trailing tabs are therefore the only whitespace between the two
		// attributes; without them the joined text would not be well-formed XML.
		sbh.append("\t<rsb:info title=\"UploadFile\"\t\t\t\t\t");
		sbh.append("description=\"Uploads a File.\">");
		sbh.append("\t\t<input  name=\"FilePath\"   description=\"The path of the file including the name.\"                                                />");
		// ParentId's description gives 0 for the root folder. This script supplies no default for
		// it, unlike the ParentId column in Folders.
		sbh.append("\t\t<input  name=\"ParentId\"   description=\"Parent folder the file is being uploaded into. Use 0 for the root folder\"                             />");
		sbh.append("\t\t<output name=\"Success\"    description=\"Whether or not the file was successfully uploaded.\"                                      />");
		sbh.append("\t\t<output name=\"ID\"         description=\"Id of the created file.\"                                                                 />");
		sbh.append("\t</rsb:info>");
		sbh.append("\t<rsb:set attr=\"operationName\"           value=\"UploadFile\" />");
		sbh.append("  <rsb:script>");
		sbh.append("\t<rsb:call op=\"boxadoExecuteOperation\" out=\"toout\">");
		sbh.append("\t\t<rsb:push item=\"toout\"/>");
		sbh.append("\t</rsb:call>");
		sbh.append("  </rsb:script>");
		sbh.append("</rsb:script>");

		script = sbh.toString();
		box.put("UPLOADFILE.RSB", script);
		sbh.setLength(0);

		// ------------ UploadFileVersion.rsb ------------
		sbh = new StringBuilder();

		sbh.append("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">");
		// As in UploadFile, the trailing tabs in this fragment are the only separator between the
		// title and description attributes once the fragments are joined.
		sbh.append("\t<rsb:info title=\"UploadFileVersion\"\t\t\t\t\t");
		sbh.append("description=\"Uploads a new version of an existing File.\">");
		sbh.append("\t\t<input  name=\"FilePath\"   description=\"The path of the file including the name.\"                                                />");
		sbh.append("\t\t<input  name=\"FileId\"     description=\"The Id of the file to be modified.\"                                                      />");
		// NewName is optional by its description and must include the file's extension, for
		// example SampleFile.txt. When given, the file is renamed as the new version is uploaded.
		sbh.append("\t\t<input  name=\"NewName\"    description=\"An optional new name for the file. If specified, the file will be renamed when the new version is uploaded. Provide the extension of the file within the name, for example: SampleFile.txt .\"                                                       />");
		sbh.append("\t\t<output name=\"Success\"    description=\"Whether or not the file was successfully uploaded.\"                                      />");
		sbh.append("\t\t<output name=\"ID\"         description=\"Id of the updated file.\"                                                                 />");
		sbh.append("\t</rsb:info>");
		sbh.append("\t<rsb:set attr=\"operationName\"           value=\"UploadFileVersion\" />");
		sbh.append("  <rsb:script>");
		sbh.append("\t<rsb:call op=\"boxadoExecuteOperation\" out=\"toout\">");
		sbh.append("\t\t<rsb:push item=\"toout\"/>");
		sbh.append("\t</rsb:call>");
		sbh.append("  </rsb:script>");
		sbh.append("</rsb:script>");

		script = sbh.toString();
		box.put("UPLOADFILEVERSION.RSB", script);
		// The final reset leaves the builder empty. The builder is a local variable of the
		// initializer and is not reachable afterwards, so only the stored strings remain in the
		// map.
		sbh.setLength(0);
	}

	/**
	 * Private so that instances come only from forService or forBox. Each instance is therefore
	 * paired either with a service map or with its own empty default map.
	 */
	private RsbScriptCatalog() {
	}

	/**
	 * Fetch the script asked for; returns null if not defined for this RSB
	 * connection.
	 */
	public String getScript(String scriptName) {
		// ret stays null unless a non-empty name matches a key. Null therefore covers three cases
		// alike: null input, empty input and an unknown name.
		String ret = null;

		// The null check comes first so length is never called on null. An empty name skips the
		// lookup; no key stored by the initializer is empty.
		if ((scriptName != null) && scriptName.length() > 0) {
			// Keys were stored upper-cased, so upper-casing the argument makes the lookup ignore
			// case. For example, users.rsd becomes USERS.RSD and matches.
			String nameUpper = scriptName.toUpperCase();

			// Hashtable does not accept null values, so a key found here always yields a non-null
			// script. This is what lets hasScript treat null as meaning not found.
			if (this.scripts.containsKey(nameUpper)) {
				ret = this.scripts.get(nameUpper);
			}
		}

		return ret;
	}

	/**
	 * Checks whether or not the RSB being used defines a specified script.
	 */
	public boolean hasScript(String name) {
		// Relies on getScript returning null only for a null, empty or unknown name. The name is
		// upper-cased the same way, so hasScript("tasks.rsd") is true for a Box catalog and
		// hasScript("tasks") is false.
		return getScript(name) != null;
	}

	/**
	 * Returns an array of script names
	 */
	public String[] getScriptNames() {
		// Names come back exactly as stored: upper-case and with their suffix, for example
		// USERS.RSD or UPLOADFILE.RSB. Hashtable enumeration follows no defined order, so a caller
		// needing a stable order must sort the array itself.
		Enumeration<String> keys = this.scripts.keys();
		// The array is sized from the count taken before the loop. That count equals the number of
		// keys enumerated because nothing in this class changes the map after the static
		// initializer finishes.
		String[] names = new String[this.scripts.size()];

		int idx = 0;
		// For a catalog of an unknown service the map is empty. The array then has length zero,
		// the loop body never runs, and an empty array is returned rather than null.
		while (keys.hasMoreElements()) {
			names[idx++] = keys.nextElement();
		}

		return names;
	}

	/**
	 * Creates a catalog for Box.
	 */
	public static RsbScriptCatalog forBox() throws ApiException {
		// forService upper-cases the literal Box to BOX, the key the initializer registered. This
		// call therefore returns a catalog holding the Box scripts whenever the class has
		// initialized.
		return forService("Box");
	}

	/**
	 * Creates a catalog for the specified service; an unknown service yields
	 * an empty catalog.
	 */
	public static RsbScriptCatalog forService(String serviceName)
			throws ApiException {
		// serviceName is upper-cased before any check. A null name therefore throws
		// NullPointerException here instead of yielding an empty catalog.
		String serviceKey = serviceName.toUpperCase();
		// The new catalog starts with its own empty map from the field initializer. That map is
		// what remains if the lookup below finds no service.
		RsbScriptCatalog catalog = new RsbScriptCatalog();

		// fetch the service catalog
		if (serviceCatalogs.containsKey(serviceKey)) {
			// The field is pointed at the shared static map itself, not a copy. Every catalog for
			// the same service reads the same entries, and the empty default map is discarded.
			catalog.scripts = serviceCatalogs.get(serviceKey);
		}

		// An unknown name, for example Mail, returns a catalog whose lookups all give null and
		// whose name list is empty, rather than raising an exception.
		return catalog;
	}
}
