/*
 * Holds a static registry that maps lowercase table names to small maps of request path templates
 * and field lists, and checks search input for some of those tables. initTemplates must run before
 * the registry is read, because templates stays null until then. validateSearch works on its own:
 * it either returns or throws ApiException with code "601", via fail and failWith, which localize
 * the message and fill in its arguments.
 */
package LorvaNia;

import java.util.Hashtable;

public class PathTemplates {
	/**
	 * Null until the first initTemplates call; after that, keyed by table name such as "files" or
	 * "taskassignments", each value being that table's template map.
	 */
	public static Hashtable<String, Hashtable<String, String>> templates;
	/**
	 * Serializes whole initTemplates runs so two threads cannot interleave creating the registry
	 * and refilling it; nothing else in this class takes it.
	 */
	public static Object lock = new Object();

	public PathTemplates() {
		super();
	}

	/**
	 * Each call keeps the existing outer map but puts a freshly built map under every table name,
	 * so a repeated call replaces entries rather than merging into them.
	 */
	public static void initTemplates() {
		synchronized (lock) {
			if (templates == null) {
				templates = new Hashtable<String, Hashtable<String, String>>();
			}

			// Per-table keys: TablePathSelect, TablePathUpdate, TablePathDelete and
			// TablePathInsert hold semicolon-separated paths with {placeholder} segments, and
			// Fields holds a comma-separated field list. Trashed items define only select, delete
			// and fields.
			Hashtable<String, String> trashedItemsTemplate = new Hashtable<String, String>();
			trashedItemsTemplate.put("TablePathSelect",
					"folders/trash/items;{type}s/{id}/trash;search?query={query}&trash_content=trashed_only;search?query={name}&trash_content=trashed_only;");
			trashedItemsTemplate.put("TablePathDelete", "{type}s/{id}/trash;");
			trashedItemsTemplate.put("Fields",
					"id,name,sha1,etag,sequence_id,description,size,created_at,modified_at,trashed_at,purged_at,content_created_at,content_modified_at,item_status,type,created_by,shared_link,modified_by,owned_by,parent");
			templates.put("trasheditems", trashedItemsTemplate);

			// Files have no TablePathInsert, so looking up an insert path for "files" returns null
			// from the Hashtable.
			Hashtable<String, String> filesTemplate = new Hashtable<String, String>();
			filesTemplate.put("TablePathSelect",
					"files/{id};folders/{parentid}/items;folders/0/items;search?query={query}&type=file;search?query={name}&type=file;");
			filesTemplate.put("TablePathUpdate", "files/{id};folders/{parentid}/items;");
			filesTemplate.put("TablePathDelete", "files/{id};folders/{parentid}/items;");
			filesTemplate.put("Fields",
					"id,name,sha1,etag,sequence_id,description,size,created_at,modified_at,trashed_at,purged_at,content_created_at,content_modified_at,item_status,created_by,shared_link,modified_by,owned_by,parent");
			templates.put("files", filesTemplate);

			Hashtable<String, String> foldersTemplate = new Hashtable<String, String>();
			foldersTemplate.put("TablePathSelect",
					"folders/0/items;folders/{id};folders/{parentid}/items;search?query={query}&type=folder;search?query={name}&type=folder;");
			foldersTemplate.put("TablePathUpdate", "folders/{id};");
			foldersTemplate.put("TablePathDelete", "folders/{id};");
			foldersTemplate.put("TablePathInsert", "folders;");
			foldersTemplate.put("Fields",
					"id,name,etag,sequence_id,description,size,created_at,modified_at,trashed_at,purged_at,content_created_at,content_modified_at,item_status,folder_upload_email,created_by,shared_link,modified_by,owned_by,parent");
			templates.put("folders", foldersTemplate);

			Hashtable<String, String> membershipsTemplate = new Hashtable<String, String>();
			membershipsTemplate.put("TablePathSelect",
					"group_memberships/{id};users/{userid}/memberships;groups/{groupid}/memberships;");
			membershipsTemplate.put("TablePathUpdate", "group_memberships/{id};");
			membershipsTemplate.put("TablePathDelete", "group_memberships/{id};");
			membershipsTemplate.put("TablePathInsert", "group_memberships;");
			membershipsTemplate.put("Fields", "id,role,created_at,modified_at,user,group");
			templates.put("memberships", membershipsTemplate);

			Hashtable<String, String> groupsTemplate = new Hashtable<String, String>();
			groupsTemplate.put("TablePathSelect", "groups/{id};groups;");
			groupsTemplate.put("TablePathUpdate", "groups/{id};");
			groupsTemplate.put("TablePathDelete", "groups/{id};");
			groupsTemplate.put("TablePathInsert", "groups;");
			groupsTemplate.put("Fields",
					"id,name,provenance,external_sync_identifier,description,invitability_level,member_viewability_level,created_at,modified_at");
			templates.put("groups", groupsTemplate);

			Hashtable<String, String> assignmentsTemplate = new Hashtable<String, String>();
			assignmentsTemplate.put("TablePathSelect", "task_assignments/{id};tasks/{taskid}/assignments;");
			assignmentsTemplate.put("TablePathUpdate", "task_assignments/{id};");
			assignmentsTemplate.put("TablePathDelete", "task_assignments/{id};");
			assignmentsTemplate.put("TablePathInsert", "task_assignments;");
			assignmentsTemplate.put("Fields", "id,message,assigned_at,reminded_at,completed_at,resolution_state,item,assigned_to,assigned_by");
			templates.put("taskassignments", assignmentsTemplate);

			Hashtable<String, String> tasksTemplate = new Hashtable<String, String>();
			tasksTemplate.put("TablePathSelect", "tasks/{id};files/{itemid}/tasks;");
			tasksTemplate.put("TablePathUpdate", "tasks/{id};");
			tasksTemplate.put("TablePathDelete", "tasks/{id};");
			tasksTemplate.put("TablePathInsert", "tasks;");
			tasksTemplate.put("Fields", "id,due_at,action,message,created_at,is_completed,item,created_by");
			templates.put("tasks", tasksTemplate);

			// Events and, below, shared items define only a select path and fields, so update,
			// delete or insert lookups for them yield null.
			Hashtable<String, String> eventsTemplate = new Hashtable<String, String>();
			eventsTemplate.put("TablePathSelect", "events?stream_type=all;events?stream_type={streamtype}");
			eventsTemplate.put("Fields", "event_id,created_at,recorded_at,type,session_id,event_type,source,created_by");
			templates.put("userevents", eventsTemplate);

			Hashtable<String, String> collaborationsTemplate = new Hashtable<String, String>();
			collaborationsTemplate.put("TablePathSelect",
					"collaborations/{id};folders/{folderid}/collaborations;groups/{groupid}/collaborations");
			collaborationsTemplate.put("TablePathUpdate", "collaborations/{id};");
			collaborationsTemplate.put("TablePathDelete", "collaborations/{id};");
			collaborationsTemplate.put("TablePathInsert", "collaborations;");
			collaborationsTemplate.put("Fields",
					"id,name,created_at,modified_at,acknowledged_at,status,role,created_by,accessible_by,item");
			templates.put("collaborations", collaborationsTemplate);

			Hashtable<String, String> sharedItemsTemplate = new Hashtable<String, String>();
			sharedItemsTemplate.put("TablePathSelect", "shared_items");
			sharedItemsTemplate.put("Fields", "name,id,type,created_at,description,modified_at,size,owned_by,parent,shared_link");
			templates.put("shareditems", sharedItemsTemplate);

			Hashtable<String, String> usersTemplate = new Hashtable<String, String>();
			usersTemplate.put("TablePathSelect", "users;users/{id};");
			usersTemplate.put("TablePathUpdate", "users/{id};");
			usersTemplate.put("TablePathDelete", "users/{id};");
			usersTemplate.put("TablePathInsert", "users;");
			usersTemplate.put("Fields",
					"id,login,name,enterprise,role,language,is_sync_enabled,job_title,phone,address,space_amount,space_used,max_upload_size,tracking_codes,can_see_managed_users,timezone,is_exempt_from_device_limits,is_exempt_from_login_verification,avatar_url,status,is_password_reset_required,created_at,modified_at");
			templates.put("users", usersTemplate);

			Hashtable<String, String> commentsTemplate = new Hashtable<String, String>();
			commentsTemplate.put("TablePathSelect", "comments/{id};files/{fileid}/comments");
			commentsTemplate.put("TablePathUpdate", "comments/{id};");
			commentsTemplate.put("TablePathDelete", "comments/{id};");
			commentsTemplate.put("TablePathInsert", "comments;");
			commentsTemplate.put("Fields", "id,message,tagged_message,created_at,item,created_by");
			templates.put("comments", commentsTemplate);
		}
	}

	/**
	 * Throws for null input, for a null or empty table name, and for file, folder or trash
	 * searches that set a narrowing filter without a search term; other tables pass with no
	 * checks.
	 */
	public static void validateSearch(JsonObject values, String tableName) throws ApiException {
		if (values == null) {
			fail("Unable to read input.");
		}

		// fail always throws, so the null check on values above also stops execution before values
		// is dereferenced below.
		if (tableName == null || tableName.equals("")) {
			fail(null);
		}

		// Table names match case-insensitively, so "Files" and "FILES" are checked too.
		if (StringUtils.equalsIgnoreCase(tableName, "files") || StringUtils.equalsIgnoreCase(tableName, "folders")
				|| StringUtils.equalsIgnoreCase(tableName, "trasheditems")) {
			if (StringUtils.isNullOrEmpty(values.get("searchterms"))) {
				String[] invalidCombosWithoutSearchTerm = new String[] { "Scope", "FileExtension", "ContentType",
						"OwnerUserIds", "AncestorFolderIds" };
				// The first filter key found in this array order decides the message. For example,
				// table "folders" with Scope and FileExtension set but no searchterms reports
				// Scope.
				for (String key : invalidCombosWithoutSearchTerm) {
					if (values.get(key) != null) {
						failWith("When specifying the {0} you should also specify a search term.",
								new String[] { key });
					}
				}
			}
		}
	}

	/**
	 * Passes an empty argument array; a null message makes failWith use the generic error text.
	 */
	private static void fail(String errorMessage) throws ApiException {
		failWith(errorMessage, new String[0]);
	}

	/**
	 * Both branches throw code "601". The message is localized first and then formatted with
	 * values, so "{0}" in the message receives the first value.
	 */
	private static void failWith(String errorMessage, String[] values) throws ApiException {
		if (errorMessage == null) {
			throw new ApiException("601", ApiErrors.localize("An unexpected error occured, please try again later.", new Object[0]));
		}

		throw new ApiException("601", StringUtils.format(ApiErrors.localize(errorMessage, new Object[0]), values));
	}

}
