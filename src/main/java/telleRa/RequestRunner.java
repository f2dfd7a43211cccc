package telleRa;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class RequestRunner implements Runnable {
	public HashMap<String, String> sessionData = new HashMap<String, String>();
	public ArrayList<ProbeState>			timers;
	public AbstractSocketSession session = null;

    ScenarioRunner runner;
	public int					ra	= 0;
	public int					ca	= 0;
	public int					sa	= 0;
	public long                 startTime = 0;
	/** the number of this user's start, read when the run starts it */
	int cycle = Config.cycleIndex;
	/**
	 * This sets the priority of the thread that constructs the object, not of a thread that later
	 * calls run().
	 */
	public RequestRunner(int ra, int ca, int sa, long stTime)
	{
    	this.ra = ra;
    	this.ca = ca;
    	this.sa = sa;
    	this.startTime = stTime;
    	Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
	}

	public void run()
	{
        int result = 0;
        boolean done = false;
        int markStart = 1;

        // A value of -1 or below loops until stopped. With 0 the loop never runs, done stays
        // false, and reportStatus(0) is reached with no start time, so 0 ms is recorded.
        int remainingLoops = Config.loopCount;
        while (remainingLoops <= -1 || remainingLoops > 0)
        {
            if (AppState.stopping)
            {
                break;
            }
            // only the first pass over the scenarios counts as the first one
            boolean isFirst = remainingLoops == Config.loopCount;
        	// The 100 ms pause between passes applies only when scenario 0 has protocolType 3, is
        	// not verbose and shared mode is off.
        	if (!isFirst && !Config.sharedMode && !Config.scenarios[0].verbose && Config.scenarios[0].protocolType == 3)
        	{
        	    try{
        	        Thread.sleep(100);
        	    }
        	    catch (Exception ex) {
        	    }	      
        	}
            for (int scenarioIndex = 0; scenarioIndex < Config.scenarios.length; scenarioIndex++)
            {
                // The runner is rebuilt for every scenario. sessionData carries over between
                // scenarios in a pass and is trimmed only by resetTimings.
                prepareTask(Config.scenarios[scenarioIndex], scenarioIndex);
                // a runner that could not be created fails this pass
                if (runner == null)
                {
                    result = 2;
                    break;
                }
                CookieJar cookies = null;
                ConcurrentHashMap mediaParams = null;
                ConcurrentHashMap imsData = null;

                // Cookies and media parameters exist only for protocolType 1. The connection's
                // entries are copied into sessionData, and each pass gets its own clone of the
                // connection.
                if (Config.scenarios[scenarioIndex].protocolType == 1)
                {
                    mediaParams = new ConcurrentHashMap();
                    if (Config.scenarios[scenarioIndex].logEnabled == true)
                      imsData = new ConcurrentHashMap();
                    if (Config.scenarios[scenarioIndex].connection != null)
                    {
                        for (Map.Entry<String, String> entry : Config.scenarios[scenarioIndex].connection.entries.entrySet())
                            this.sessionData.put(entry.getKey(), entry.getValue());
                        cookies = Config.scenarios[scenarioIndex].connection.clone();
                    }
                }

                this.timers = null;
                if (Config.scenarios[scenarioIndex].debug == true)
                    this.timers = new ArrayList<ProbeState>(Config.requests.size());

                Vector<EncodedRecord> stepTimings = null;
                FileOutputStream logStream = null;

                int newCycle = this.cycle;
                if (LogWriter.enabled == true)
                {
                    // Only every level-th sequence number gets step timings. For example, level 10
                    // records one run in ten. A level of 0 throws ArithmeticException.
                    if (LogWriter.nextSequence() % LogWriter.level == 0)
                    {

                        int msgCount = Config.requests.size();
                        if (Config.scenarios[scenarioIndex].protocolType == 1)
                            stepTimings = new Vector<EncodedRecord>(
                                    Config.scenarios[scenarioIndex].steps.length / 2
                                            + msgCount
                                            + Config.scenarios[scenarioIndex].totalBytes);
                        else
                            stepTimings = new Vector<EncodedRecord>(Config.scenarios[scenarioIndex].steps.length);

                        if (PetLogger.protocolVersion == 3)
                        {
                            // The per-step log file is skipped only when runMode is 2 and minDelay
                            // is 2 together.
                            if (Config.runMode != 2 || DelayPattern.minDelay != 2) {
                                try
                                {
                                    File logDir;
                                    String dirName = null;
                                    // In mode 10, logFileName is used as a directory path;
                                    // otherwise it is placed under logs/.
                                    if (LogWriter.mode == 10)
                                      dirName = LogWriter.logFileName + "/logs"; 
                                    else
                                      dirName = "logs/" + LogWriter.logFileName + "/logs";
                                    logDir = new File(dirName);
                                    // mkdir creates only the last directory. If the parent is
                                    // missing, the stream cannot be opened, the exception is
                                    // swallowed, and the scenario runs with logStream null.
                                    if (!logDir.exists())
                                        logDir.mkdir();
                                    // one file per scenario index, start time and cycle
                                    logStream = new FileOutputStream(logDir.getAbsolutePath() + "/" + scenarioIndex + "_" + startTime + "_" + newCycle);
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        }
                    }
                }

                long TimeA = System.nanoTime();
                // sTiMe is set once per run. resetTimings keeps it, so the elapsed time in
                // reportStatus spans every pass.
                if (markStart == 1)
                {
                    this.sessionData.put("sTiMe", String.valueOf(System.nanoTime()));
                    markStart = 0;
                }
                runner.run(isFirst, cookies, mediaParams, imsData, null, this.timers, 0, stepTimings, logStream);

                if (logStream != null)
                {
                    try
                    {
                        logStream.close();
                    }
                    catch (Exception ie)
                    {
                    }
                }

                // Result codes: 3 means the first scenario produced nothing, 2 failure, 1 success,
                // 0 clean. A 2 is never lowered back to 1.
                if ( runner.stopped == false )
                {
                    if (runner.successCount == 0 && runner.state == 0 && scenarioIndex == 0)
                    {
                        synchronized (ThreadPoolStats.class) { ThreadPoolStats.skippedCount++; }
                        result = 3;
                        break;
                    } else {
                        if (runner.successCount == 0 && runner.state == 0 && scenarioIndex > 0)
                        {
                            result = 2;
                            runner.state = 2;
                        }
                        else
                        {
                            if (runner.state == 1)
                            {
                                if (result < 2)
                                    result = 1;
                            }
                            else
                            {
                                if (runner.state == 2)
                                    result = 2;
                            }
                        }
                        done = handleResults(stepTimings, scenarioIndex, newCycle, TimeA, scenarioIndex == Config.scenarios.length - 1);
                        // A non-positive state moves on to the next scenario; a positive state
                        // ends this pass.
                        if (runner.state <= 0)
                            continue;   //"break" when failed
                        else
                            break;
                    }
                }
                else
                {
                    // A stopped runner on the first pass of scenario 0 counts as skipped and ends
                    // the pass.
                    if (isFirst && scenarioIndex == 0)
                    {
                        result = 3;
                        break;
                    }
                    else
                    {
                        // the run stopped in the middle of its steps did not end: a failure
                        result = 2;
                        runner.state = 2;
                        done = handleResults(stepTimings, scenarioIndex, newCycle, TimeA, scenarioIndex == Config.scenarios.length - 1);
                        if (runner.state <= 0)
                            continue;
                        else
                            break;
                    }
                }
            }

            remainingLoops--;

            // runMode -1 ends after one pass, whatever loopCount says.
            if (Config.runMode == -1)
            {
                break;
            }
            // After the last counted pass, resetTimings is skipped and the loop condition exits.
            if (Config.loopCount >= 0 && remainingLoops <= 0)
                continue;

            resetTimings();
        }

        // When handleResults already reported, the status is not reported twice.
        if (!done)
            reportStatus(result);
        
        release();
    }

	  /**
	   * Records are flushed only when steps is non-empty. A status is reported here only at the
	   * last scenario with loopCount 0 or 1. The startTime parameter shadows the field, which is
	   * passed separately.
	   */
	  public boolean handleResults(Vector<EncodedRecord> steps, int index, int cycle, long startTime, boolean endOfCycle) 
	  {
	      boolean done = false;
	      if (steps != null && steps.size() > 0)
	      {    
	          if ((endOfCycle == true && Config.loopCount <= 1 && Config.loopCount >= 0))
	          {  
	              if (runner.successCount == 0 && runner.state == 0)
	                  reportStatus(3);
	              else
	                  reportStatus(runner.state);
	              done = true;
	          }    
	          LogWriter.flushRecords(index, steps, this.startTime, runner.state, cycle, startTime);
	      }
	      return done;
	  }
	
  public void reportStatus(int result)
  {
      // Result 3 records nothing here.
      if (result == 0)
      {
          ThreadPoolStats.recordStart();

          String finishTime = this.sessionData.get("dTiMe");
          String startTime = this.sessionData.get("sTiMe");

          long elapsed = 0;
          if (startTime != null)
          {
              long startTimeL = Long.valueOf(startTime);
              long stopTimeL = finishTime == null ? 0 : Long.valueOf(finishTime);
              // dTiMe is subtracted as nanoseconds. For example, sTiMe 1,000,000,000, dTiMe
              // 200,000,000 and now 1,500,000,000 give 300 ms.
              elapsed = (System.nanoTime() - startTimeL - stopTimeL) / 1000000;
          }
          
          // The int cast wraps past Integer.MAX_VALUE ms, about 24.8 days.
          PerfStats.recordSize((int)elapsed);
          PerfStats.recordLatency(elapsed);
      }
      else if (result == 1)
      {
          ThreadPoolStats.recordSuccess();
      }
      else if (result == 2)
      {
          ThreadPoolStats.recordFailure();
      }
  }
  
  public void prepareTask(TestConfig scenario, int index) {
        createRunner(scenario);
        if (runner == null)
            return;
        
        session.headers = this.sessionData;	
        session.sequenceNumber = startTime;
        
        runner.connection = session;
        runner.variables = session.headers;
        
        runner.connection.packetInfo = scenario;
        runner.scenario = scenario;
    
        // Address variables are set only while sessionData holds fewer than five entries, normally
        // on the first preparation. After that they persist.
        if (sessionData.size() < 5)
        	NetUtil.setAddressVariables(runner.variables, 
        			session.localAddress, 
        			session.localPort, 
        			session.remoteAddress, 
        			session.remotePort);    		
    		    	
        runner.initVariables(runner.variables, session.addressSeed, session.pathIndex, session.retryCount);
    
        NetUtil.setScenarioVariables(runner.variables, session.addressSeed, session.pathIndex, session.retryCount, scenario);
    }
  
	public void createRunner(TestConfig scenario)
	{
		// protocolType selects the protocol runner. Any other value leaves runner and session as
		// they were; on the first call both are null.
		if (scenario.protocolType == 1)
		{	
			runner = new HttpScenarioRunner();
			selectHandler(scenario, 0);
		} 
		else if (scenario.protocolType == 98)
		{	
			runner = new TcpScenarioRunner();
			selectHandler(scenario, 0);
		} 
		else if (scenario.protocolType == 2)
		{	
			runner = new BasicScenarioRunner();
			selectHandler(scenario, 0);
		} 
		else if (scenario.protocolType == 3)
		{
			runner = new SipScenarioRunner();
			selectHandler(scenario, scenario.sentCount);
		} 
		else if (scenario.protocolType == 10)
		{
			runner = new WebAgentScenarioRunner();
			selectHandler(scenario, scenario.sentCount);
		} 
		else if (scenario.protocolType == 11)
		{
			runner = new BrowserScenarioRunner();
			selectHandler(scenario, scenario.sentCount);
		} 
		else if (scenario.protocolType == 201 || scenario.protocolType == 202 )
		{
			// UDP runners always pass mode 1, so they get a UDP sender or transport.
			runner = new UdpScenarioRunner();
			selectHandler(scenario, 1);
		} 
		else if (scenario.protocolType == 99 || scenario.protocolType == 199)
		{
			runner = new HttpHandshakeTask();
			selectHandler(scenario, scenario.sentCount);
		} 
		else if (scenario.protocolType == 101)
		{
			runner = new XmppChatHandler();
			selectHandler(scenario, scenario.sentCount);
		} 
		else if (scenario.protocolType == 221)
		{
			runner = new FtpTransferTask();
			selectHandler(scenario, scenario.sentCount);
		} 
		else if (scenario.protocolType == 222)
		{
			// maxRows 0, 1 or anything else selects the LDAP runner variant.
			if (scenario.maxRows == 0)
				runner = new LdapScenarioRunner();
			else if (scenario.maxRows == 1) 
				runner = new LdapSingleRowScenarioRunner();
			else 
				runner = new LdapMultiRowScenarioRunner();			
			selectHandler(scenario, scenario.sentCount);
		} 
		else if (scenario.protocolType == 223)
		{
		    try {		    
                if (scenario.repeatCount == 0)
                     runner = new JmsQueueTransport();
                else
                     runner = new JmsQueueTransport();
                selectHandler(scenario, scenario.sentCount);
		    }
		    catch (Exception | LinkageError er) {
		        // The JMS runner needs the jars in ext/jms. On failure a message is sent and
		        // runner is left null.
		        PetLogger.sendFrameSimple(0, null, ("create JMS failed. make sure '*.jar' in 'ext/jms' directory.").getBytes());
		        runner = null;
            }
		} 
	}

  public void selectHandler(TestConfig scenario, int mode)
  {
      // Shared mode reuses a session cached per [ra][ca]. Mode 0 picks a stream session; other
      // modes pick a UDP sender.
      if (Config.sharedMode)
      { 
    	  if (mode == 0)
    	  {
    		  if (Config.cachedRunners[this.ra][this.ca] != null)
    		  {
    			  session = Config.cachedRunners[this.ra][this.ca];
    		  } 
    		  else 
			  { 
    			  if (scenario.protocolType == 1 || scenario.protocolType == 10 || scenario.protocolType == 11)
        			  session = new SharedHttpSession(this.ra, this.ca, this.sa, scenario.verbose);
        		  else if (scenario.protocolType == 98)
        			  session = new SharedTcpSession(this.ra, this.ca, this.sa, scenario.verbose);
        		  else            
        			  session = new SharedSocketSession(this.ra, this.ca, this.sa, scenario.verbose);
			  }
    	  }
    	  else
    	  {
    		  if (Config.cachedSenders[this.ra][this.ca] != null)
    		  {
    			  session = Config.cachedSenders[this.ra][this.ca];
    		  } 
    		  else 
			  { 
    			  session = new UdpPacketSender(this.ra, this.ca, this.sa, scenario.verbose);
			  }
    	  }
      }
      else
      {
    	  if (mode == 0)
    	  {
    		  // An existing PortConnection is kept even for an HTTP or TCP scenario. Other session
    		  // types are recreated for every scenario.
    		  if (this.session != null && session instanceof PortConnection)
    			  return;

    		  if (scenario.protocolType == 1)//http
        	       session = new StreamWorker(this.ra, this.ca, this.sa, scenario.bufferOffset);
    		  else if (scenario.protocolType == 98)
    			   session = new SocketTransport(this.ra, this.ca, this.sa, scenario.bufferOffset);
        	  else if (scenario.protocolType == 99 || scenario.protocolType == 199)
        	      session = new ConnectionReader(this.ra, this.ca, this.sa, scenario.bufferOffset);
        	  else
        	  {
        		  session = new PortConnection(this.ra, this.ca, this.sa, scenario.bufferOffset);
        	  }
    	  }
    	  else
    	  {
    		  if (this.session != null && session instanceof UdpTransport)
    			  return;
    		  session = new UdpTransport(this.ra, this.ca, this.sa, scenario.verbose, scenario.bufferSize);
    	  }
      }
  }

  public void release()
  {
      // Clearing the cache slots stops the next user from reusing this session.
      if (Config.sharedMode)
      {
          if (Config.cachedRunners != null)
              Config.cachedRunners[this.ra][this.ca] = null;
          if (Config.cachedSenders != null)
          {
          	  Config.cachedSenders[this.ra][this.ca] = null; 
          }
      }
      else
      {
          Config.pooledSlots[this.ra][this.ca] = null;
      }
      
      sessionData.clear();
      session = null;
      runner = null;
  }

  // keeps only the start and delay timers
  public void resetTimings() {
	  String rh = sessionData.get("sTiMe");
	  String rhx = sessionData.get("dTiMe");
	  sessionData.clear(); 
	  sessionData.put("sTiMe", rh);
	  sessionData.put("dTiMe", rhx);
  }
}
