/*
 * Declares only a static logger for this class and no other members.
 */
package com.ixvito.eip.conf;

import com.ixvito.base.log.Logger;
import com.ixvito.base.log.LoggerFactory;

public class InitDataGenerator {

    private static final Logger log = LoggerFactory.getLogger(InitDataGenerator.class);
}
