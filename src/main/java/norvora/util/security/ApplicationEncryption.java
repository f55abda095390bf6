package norvora.util.security;

/**
 * Implements the Encryption class using the application-specific encryption
 * mode.
 */
/*package*/
class ApplicationEncryption extends Encryption {

  /**
   * Constructs an instance of the Encryption class. Sets the encryption mode 
   * to application
   */
  /*package*/ApplicationEncryption() {

    super();
    setEncryptionMode(1);
  
  }

}
