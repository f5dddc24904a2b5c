/*
 * The console of the stand-in hosts: one command a line from standard input, its words handed
 * on, until "stop" or the end of input.
 */
package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class Console
{
	
	public interface Handler
	{
		
		void handle(String[] words) throws Exception;
	}
	
	public static void run(Handler handler) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");)
		{
			try
			{
				if (!line.isBlank())
				{
					handler.handle(line.trim().split("\\s+"));
				}
			}
			catch (Exception e)
			{
				System.out.println("Console command failed: " + e);
			}
		}
	}
}
