import java.io.File;
import java.io.FileNotFoundException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

// =============================================================================
// A RunProduct runs the default target of a product's Ant build file
// =============================================================================

public class RunProduct
{
  private Project antProject ;
  private File    buildFile ;

  /**
   * Only stores the build file path; the file is checked for existence in main.
   */
  private RunProduct( String product )
  {
    buildFile  = new File( product );
  }

  private void finishBuild()
  {
    antProject.fireBuildFinished( null );
  }

  public static void main( String[] args )
  {
    // No argument check: running with no arguments throws ArrayIndexOutOfBoundsException before
    // the try block.
    String     actual  = args[ 0 ];
    RunProduct product = new RunProduct( actual );
    int        status  = 0;
    try
    {
      product.antProject = new Project();
      // the target's output reaches the console through a logger
      DefaultLogger logger = new DefaultLogger();
      logger.setOutputPrintStream( System.out );
      logger.setErrorPrintStream( System.err );
      logger.setMessageOutputLevel( Project.MSG_INFO );
      product.antProject.addBuildListener( logger );
      try
      {
        product.antProject.init();
      }
      catch( BuildException e )
      {
        throw new BuildException( "Error initiating " + product.buildFile.getName() );
      }
      if( product.buildFile.exists() )
        try
        {
          ProjectHelper.getProjectHelper().parse( product.antProject, product.buildFile );
          // ant.file is set so the build script can resolve its own location.
          product.antProject.setUserProperty( "ant.file", product.buildFile.getAbsolutePath() );
        }
        catch( BuildException e )
        {
          throw new BuildException( "Unable to parse from " + product.buildFile.getAbsolutePath() );
        }
      else
      {
        throw new FileNotFoundException( product.buildFile.getAbsolutePath() + " not found" );
      }
      product.antProject.executeTarget( product.antProject.getDefaultTarget() );
    }
    catch( Exception e )
    {
      System.out.println( "Unable to run, reason: " + e.getMessage() );
      status = 1;
    }
    finally
    {
      // Build-finished is fired even when init or parsing failed, so listeners always see the end
      // of the build.
      product.finishBuild();
      System.out.println( "Cleaned up ANT" );
    }
    // Exits with a non-zero status after an error, so callers can tell from the exit code whether
    // the build failed.
    System.exit( status );
  }
}
