package LorvaNia;

/**
 * Holds the ServiceContext of the call this thread answers.
 */
public class ContextProvider
{
	private static final ThreadLocal<ServiceContext> current = new ThreadLocal<ServiceContext>();

	/**
	 * The context set for this thread, or an empty one when none is set.
	 */
	public static ServiceContext getCurrent()
	{
		ServiceContext ctx = current.get();
		return ctx == null ? new ServiceContext() : ctx;
	}

	public static void setCurrent(ServiceContext ctx)
	{
		current.set(ctx);
	}
}
